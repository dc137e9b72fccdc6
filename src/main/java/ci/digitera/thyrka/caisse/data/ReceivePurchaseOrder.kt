/*
 * Posts a purchase-order receipt with a caller-supplied idempotency key and parses the response
 * into a PurchaseOrder. It then refreshes the snapshot without letting that refresh fail the call.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Records the receipt of a purchase order; only lines with a positive quantity are sent. */
suspend fun Repo.receive(
    lines: List<Pair<String, Double>>,
    orderId: String,
    key: String,
): Repo.PurchaseOrder = withContext(Dispatchers.IO) {
    val arr = JSONArray()
    // Zero and negative quantities are dropped, so [(a, 2.0), (b, 0.0)] sends only a, and an
    // all-zero list sends an empty array.
    lines.filter { it.second > 0 }.forEach {
        arr.put(JSONObject().put("productId", it.first).put("quantity", it.second))
    }
    val received = parsePurchase(
        JSONObject(
            manage(
                "POST",
                "/api/v1/inventory/purchase-orders/$orderId/receive",
                JSONObject().put("idempotencyKey", key).put("lines", arr),
            ),
        ),
    )
    // A failed refresh does not fail the receipt.
    runCatching { refreshSnapshot() }
    received
}
