/*
 * Records a stock movement for a product on the server, then refreshes the local snapshot.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONObject
import java.util.UUID

internal suspend fun Repo.stockMoveCall(productId: String, type: String, quantity: Double, reason: String?, reasonCode: String?, unitCost: Double?) {
        // A blank reason is sent as JSON null, while reasonCode and unitCost become null only when
        // absent. If this post throws, the snapshot refresh below is never reached.
        manage("POST", "/api/v1/inventory/movements", JSONObject().put("productId", productId)
                .put("type", type).put("quantity", quantity)
                .put("idempotencyKey", "tab-stk-${UUID.randomUUID()}")
                .put("reason", reason?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                .put("reasonCode", reasonCode ?: JSONObject.NULL)
                .put("unitCost", unitCost ?: JSONObject.NULL))
        // Refresh the local snapshot; a failure here is ignored.
        runCatching { refreshSnapshot() }
}
