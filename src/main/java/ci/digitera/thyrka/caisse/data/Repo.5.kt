/*
 * Wraps server endpoints for sales, cash sessions and counter orders as suspend functions. Each
 * function switches to Dispatchers.IO and calls manage with a verb, a path and an optional JSON
 * body. Reads parse the text manage returns with org.json into CashSummary, CashMove and
 * CounterOrder values, using defaults where fields are missing. Writes build JSON bodies in which
 * absent optional ids are sent as explicit JSON null. Sending a counter order creates the order
 * only when no id is given, then posts its lines and asks for them to be sent.
 */
package ci.digitera.thyrka.caisse.data

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Repo(private val scope: CoroutineScope) {

    /** Annule une vente côté serveur ; la session de caisse et l'approbation sont facultatives. */
    suspend fun voidSale(
        id: String,
        reason: String,
        sessionId: String?,
        asToken: String? = null,
        approvalId: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            // JSONObject.NULL keeps the keys in the body with a null value, because putting a
            // Kotlin null into a JSONObject would drop the key.
            manage(
                "POST",
                "/api/v1/sales/$id/void",
                JSONObject().put("reason", reason)
                    .put("cashSessionId", sessionId ?: JSONObject.NULL)
                    .put("approvalId", approvalId ?: JSONObject.NULL),
                asToken,
            )
        }
    }

    /** Rembourse une vente (totalement ou par lignes : identifiant de ligne → quantité). */
    suspend fun refundSale(
        id: String,
        amount: Double,
        method: String,
        reason: String,
        sessionId: String?,
        items: List<Pair<String, Double>>,
        asToken: String? = null,
        approvalId: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("amount", amount)
                .put("method", method)
                .put("reason", reason)
                .put("cashSessionId", sessionId ?: JSONObject.NULL)
                .put("approvalId", approvalId ?: JSONObject.NULL)
                .put(
                    "items",
                    JSONArray().apply {
                        // Each pair becomes one {itemId, quantity} object in list order; an empty
                        // list sends an empty array.
                        items.forEach { (itemId, quantity) ->
                            put(JSONObject().put("itemId", itemId).put("quantity", quantity))
                        }
                    },
                )
            manage("POST", "/api/v1/sales/$id/refund", body, asToken)
        }
    }

    suspend fun cashSummary(sessionId: String): CashSummary = withContext(Dispatchers.IO) {
        val o = JSONObject(manage("GET", "/api/v1/cash-sessions/$sessionId"))
        // A missing movements array yields an empty move list instead of failing.
        val moves = o.optJSONArray("movements") ?: JSONArray()
        // Montant absent ou null côté serveur → null
        fun n(key: String): Double? = if (o.isNull(key)) null else o.optDouble(key)
        // Arguments are positional. The opening float, cash in and cash out default to 0.0, while
        // sales, refunds and expected cash stay null when absent. A move with no parsable time
        // gets 0L.
        CashSummary(
            o.optDouble("openingFloat", 0.0),
            n("cashSales"),
            o.optDouble("cashIn", 0.0),
            o.optDouble("cashOut", 0.0),
            n("cashRefunds"),
            n("expectedCash"),
            o.optInt("salesCount"),
            (0 until moves.length()).map { moves.getJSONObject(it) }.map { m ->
                CashMove(
                    str(m, "type") ?: "",
                    m.optDouble("amount", 0.0),
                    str(m, "reason"),
                    Dates.parse(str(m, "at")) ?: 0L,
                    str(m, "byName"),
                )
            },
        )
    }

    suspend fun cashMove(sessionId: String, type: String, amount: Double, reason: String) {
        withContext(Dispatchers.IO) {
            manage(
                "POST",
                "/api/v1/cash-sessions/$sessionId/movements",
                JSONObject().put("type", type).put("amount", amount).put("reason", reason),
            )
        }
    }

    /** Commandes comptoir encore ouvertes, avec leurs lignes non annulées. */
    suspend fun counterOrders(): List<CounterOrder> = withContext(Dispatchers.IO) {
        // Only orders whose origin is counter and whose status is open are kept, and this
        // filtering happens here rather than in the request.
        val arr = JSONArray(manage("GET", "/api/v1/orders"))
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { str(it, "origin") == "counter" && str(it, "status") == "open" }
            .map { o ->
                val items = o.optJSONArray("items") ?: JSONArray()
                // Cancelled lines are left out of both the summary text and the station counts.
                val live = (0 until items.length()).map { items.getJSONObject(it) }
                    .filter { str(it, "status") != "cancelled" }
                // Lignes envoyées à un poste de préparation
                val stationed = live.filter { (str(it, "station") ?: "none") != "none" }
                // The summary gives a line with quantity 2.0 as "2 × name" and one with 1.5 as
                // "1.5 × name", and a missing quantity counts as 1. The last two values compare
                // lines sent to a station with those marked ready or served, for example 3 and 1.
                CounterOrder(
                    o.getString("id"),
                    str(o, "orderNumber") ?: "",
                    str(o, "note"),
                    o.optDouble("remainingTotal", 0.0),
                    o.optDouble("total", 0.0),
                    Dates.parse(str(o, "createdAt")) ?: 0L,
                    o.optLong("version"),
                    live.joinToString(", ") { line ->
                        val q = line.optDouble("quantity", 1.0)
                        // A remainder of 0 by 1.0 means a whole number, which is printed without a
                        // decimal part.
                        val qs = if (q % 1.0 == 0.0) q.toLong().toString() else q.toString()
                        "$qs \u00d7 ${str(line, "productName")}"
                    },
                    stationed.size,
                    stationed.count { str(it, "status") in setOf("ready", "served") },
                )
            }
    }

    /**
     * Not suspending, so it blocks the calling thread; its only caller here runs it inside
     * withContext(Dispatchers.IO).
     */
    private fun addLines(orderId: String, lines: List<CartLine>) {
        val items = JSONArray()
        for (line in lines) {
            val item = JSONObject().put("productId", line.product.id).put("quantity", line.quantity)
            if (line.choices.isNotEmpty()) {
                // Choices are sent as their ids, and only when the line has at least one.
                item.put("choices", JSONArray(line.choices.map { it.id }))
            }
            items.put(item)
        }
        // A fresh random idempotency key is made on every call, so two calls count as two separate
        // batches.
        manage(
            "POST",
            "/api/v1/orders/$orderId/items",
            JSONObject().put("idempotencyKey", "tab-lot-${UUID.randomUUID()}").put("items", items),
        )
        // L'échec de l'envoi en préparation est ignoré : les lignes sont déjà enregistrées.
        runCatching { manage("POST", "/api/v1/orders/$orderId/send", JSONObject()) }
    }

    /** Crée la commande comptoir (ou complète celle donnée) et renvoie son identifiant. */
    suspend fun sendCounterOrder(note: String?, lines: List<CartLine>, existingOrderId: String? = null): String =
        withContext(Dispatchers.IO) {
            // With an existing id, no order is created; otherwise the new order's id is read from
            // the response, and getString throws if it is missing.
            val orderId = existingOrderId ?: JSONObject(
                manage(
                    "POST",
                    "/api/v1/orders",
                    JSONObject().put("origin", "counter").put("note", note ?: JSONObject.NULL),
                ),
            ).getString("id")
            // Lines are posted even when the list is empty, and the id is returned after that.
            addLines(orderId, lines)
            orderId
        }
}
