/*
 * Posts a delivery with trimmed text fields and a random idempotency key per call, and returns the
 * orderId field of the response.
 */
package ci.digitera.thyrka.caisse.data

import java.util.UUID
import org.json.JSONObject

/** Crée la commande livreur et renvoie l'identifiant de la commande. */
internal fun Repo.createDeliveryBody(
    name: String,
    phone: String,
    address: String,
    landmark: String?,
    fee: Double,
    note: String?,
): String {
    val body = JSONObject()
        .put("idempotencyKey", "tab-liv-${UUID.randomUUID()}")
        .put("customerName", name.trim())
        .put("phone", phone.trim())
        .put("address", address.trim())
        .put("landmark", landmark?.trim()?.ifBlank { null } ?: JSONObject.NULL)
        .put("fee", fee)
        .put("note", note?.trim()?.ifBlank { null } ?: JSONObject.NULL)
    return JSONObject(manage("POST", "/api/v1/deliveries", body)).getString("orderId")
}
