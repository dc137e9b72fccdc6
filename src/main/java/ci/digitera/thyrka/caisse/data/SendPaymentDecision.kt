/*
 * Posts one decision on a pending payment through manage on the IO dispatcher; the confirm flag
 * picks both the endpoint and the body.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Confirms (with an optional provider reference) or fails (with a reason) a pending payment. */
suspend fun Repo.decidePayment(confirm: Boolean, text: String?, paymentId: String, asToken: String) {
    withContext(Dispatchers.IO) {
        // Confirm sends JSON null for blank or missing text, while fail sends null text as an
        // empty reason.
        val body = if (confirm) JSONObject().put("providerReference", text?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        else JSONObject().put("reason", text ?: "")
        val op = if (confirm) "confirm" else "fail"
        manage("POST", "/api/v1/payments/$paymentId/$op", body, asToken)
    }
}
