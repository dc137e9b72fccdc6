/*
 * Builds a refund body for one sale on the IO dispatcher and passes it to manage with the acting
 * token; the optional session, approval and items shape the body.
 */
package ci.digitera.thyrka.caisse.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Refunds a sale. `items` lists the sale lines and quantities to refund; when empty, no items are sent.
 */
suspend fun Repo.refundSale(
    id: String,
    amount: Double,
    method: String,
    reason: String,
    sessionId: String?,
    approvalId: String?,
    items: List<Pair<String, Double>>,
    asToken: String,
) {
    withContext(Dispatchers.IO) {
        // A random idempotency key is drawn on each call, so repeated calls carry different keys;
        // a null session or approval is sent as JSON null.
        val body = JSONObject().put("amount", amount).put("method", method).put("reason", reason)
            .put("idempotencyKey", "tab-rmb-${UUID.randomUUID()}")
            .put("cashSessionId", sessionId ?: JSONObject.NULL)
            .put("approvalId", approvalId ?: JSONObject.NULL)
        // An empty list omits the items field rather than sending an empty array.
        if (items.isNotEmpty()) {
            val arr = JSONArray()
            items.forEach { arr.put(JSONObject().put("saleItemId", it.first).put("quantity", it.second)) }
            body.put("items", arr)
        }
        manage("POST", "/api/v1/sales/$id/refunds", body, asToken)
    }
}
