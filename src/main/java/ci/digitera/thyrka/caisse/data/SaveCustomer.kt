/*
 * Creates or updates a customer through manage on the IO dispatcher and parses the response into a
 * Customer. A null id means POST to the collection, otherwise PUT to that customer.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Creates (no id) or updates (with id) a customer. Returns the saved customer. */
suspend fun Repo.saveCustomer(
    name: String,
    phone: String?,
    email: String?,
    notes: String?,
    creditLimit: Double?,
    marketingConsent: Boolean,
    expectedVersion: Long?,
    id: String?,
): Repo.Customer = withContext(Dispatchers.IO) {
    // Optional text fields are trimmed and sent as JSON null when blank, so a phone of "  " goes
    // out as null; isActive is always sent as true.
    val body = JSONObject()
        .put("name", name.trim())
        .put("phone", phone?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        .put("email", email?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        .put("notes", notes?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        .put("creditLimit", creditLimit ?: JSONObject.NULL)
        .put("marketingConsent", marketingConsent)
        .put("isActive", true)
        .put("expectedVersion", expectedVersion ?: JSONObject.NULL)
    val method = if (id == null) "POST" else "PUT"
    val path = if (id == null) "/api/v1/customers" else "/api/v1/customers/$id"
    parseCustomer(JSONObject(manage(method, path, body)))
}
