/*
 * Posts a payment against a customer's balance and returns the change given and the debt
 * remaining, in that order, as a pair.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONObject
import java.util.UUID

internal suspend fun Repo.settleCall(amount: Double, method: String, sessionId: String?, tendered: Double?, customerId: String): Pair<Double, Double> {
        val json = JSONObject().put("amount", amount).put("method", method)
                .put("idempotencyKey", "tab-stl-${UUID.randomUUID()}")
                .put("cashSessionId", sessionId ?: JSONObject.NULL)
                .put("amountTendered", tendered ?: JSONObject.NULL)
        val res = JSONObject(manage("POST", "/api/v1/customers/$customerId/settlements", json))
        // When changeGiven is missing, the fallback 0.0 is used, and a NaN result is also turned
        // into 0.0. debtAfter only gets the 0.0 fallback, without the NaN check.
        return (res.optDouble("changeGiven", 0.0).let { if (it.isNaN()) 0.0 else it }) to res.optDouble("debtAfter", 0.0)
}
