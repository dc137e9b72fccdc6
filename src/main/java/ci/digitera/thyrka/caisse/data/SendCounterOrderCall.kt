/*
 * Adds cart lines to an order, opening a takeaway counter order first when no order id is given.
 * Returns the id it used so the caller can pass it back next time.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONObject
import java.util.UUID

internal suspend fun Repo.sendCounterOrderCall(existingOrderId: String?, note: String?, lines: List<CartLine>): String {
        // Reuse the already-open ticket for this tab, or open a fresh one.
        val orderId = existingOrderId ?: JSONObject(manage("POST", "/api/v1/orders",
                JSONObject().put("orderType", "takeaway").put("origin", "counter")
                        .put("idempotencyKey", "tab-cmd-${UUID.randomUUID()}")
                        .put("note", note?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL))).getString("id")
        // Lines are added on both paths, and only after a new order id has been read from the
        // creation response.
        addLines(orderId, lines)
        return orderId
}
