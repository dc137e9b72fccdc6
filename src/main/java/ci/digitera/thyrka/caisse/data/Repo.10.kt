/*
 * Wraps stock-transfer, recipe, price-history and kitchen-order endpoints as suspend calls that
 * run on the IO dispatcher. Each read sends a request through manage, parses the reply text as a
 * JSON array and maps every object into a model, filling defaults where fields are missing. Writes
 * build a JSONObject body and send it with POST or PUT; only the transfer write then calls
 * refreshSnapshot.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Repo {

    // ---------------------------------------------------------------------
    // Stock transfers
    // ---------------------------------------------------------------------
    suspend fun stockTransfers(): List<StockTransfer> = withContext(Dispatchers.IO) {
        // The reply must be a JSON array; otherwise the JSONArray constructor throws
        // JSONException, which reaches the caller.
        val arr = JSONArray(manage("GET", "/api/v1/inventory/transfers"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            val out = str(o, "direction") == "out"
            // A createdAt that Dates.parse cannot read becomes 0L, so the row is kept. The lines
            // field stays a raw string, empty when absent.
            StockTransfer(
                Dates.parse(str(o, "createdAt")) ?: 0L,
                out,
                (if (out) str(o, "toName") else str(o, "fromName")) ?: "?",
                str(o, "lines").orEmpty(),
                str(o, "reason"),
                str(o, "createdBy")
            )
        }
    }

    /** Sends a stock transfer to another establishment, then refreshes the snapshot; refresh failures are ignored. */
    suspend fun createTransfer(toId: String, lines: List<DraftLine>, reason: String?, key: String): Unit =
        withContext(Dispatchers.IO) {
            // A blank or whitespace-only reason is sent as JSON null rather than an empty string,
            // and the caller's idempotencyKey goes with every attempt.
            manage("POST", "/api/v1/inventory/transfers", JSONObject()
                .put("toEstablishmentId", toId)
                .put("idempotencyKey", key)
                .put("reason", reason?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                .put("lines", JSONArray().apply {
                    lines.forEach { put(JSONObject().put("productId", it.productId).put("quantity", it.quantity)) }
                }))
            // The transfer has already been posted at this point, so a refresh exception is caught
            // here and the call still completes.
            runCatching { refreshSnapshot() }
        }

    // ---------------------------------------------------------------------
    // Recipes (ingredients)
    // ---------------------------------------------------------------------
    suspend fun recipe(productId: String): List<RecipeLine> = withContext(Dispatchers.IO) {
        // ingredientId is read with getString, so a line without it throws, while a missing
        // quantity becomes 0.0.
        val arr = JSONArray(manage("GET", "/api/v1/catalog/products/$productId/recipe"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            RecipeLine(o.getString("ingredientId"), str(o, "name") ?: "?", str(o, "unit") ?: "unit", o.optDouble("quantity", 0.0))
        }
    }

    suspend fun saveRecipe(productId: String, lines: List<Pair<String, Double>>): Unit = withContext(Dispatchers.IO) {
        // The body lists the pairs in the order given; an empty list sends "lines" as an empty
        // array.
        manage("PUT", "/api/v1/catalog/products/$productId/recipe", JSONObject().put("lines", JSONArray().apply {
            lines.forEach { (ingredientId, qty) ->
                put(JSONObject().put("ingredientId", ingredientId).put("quantity", qty))
            }
        }))
    }

    // ---------------------------------------------------------------------
    // Price history
    // ---------------------------------------------------------------------
    suspend fun priceHistory(productId: String): List<PriceChange> = withContext(Dispatchers.IO) {
        // isNull is true for both a missing and a null oldPrice, so either case gives null, while
        // a missing newPrice gives 0.0.
        val arr = JSONArray(manage("GET", "/api/v1/catalog/products/$productId/prices"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            PriceChange(
                Dates.parse(str(o, "changedAt")) ?: 0L,
                str(o, "changedBy"),
                if (o.isNull("oldPrice")) null else o.optDouble("oldPrice"),
                o.optDouble("newPrice", 0.0)
            )
        }
    }

    // ---------------------------------------------------------------------
    // Kitchen orders
    // ---------------------------------------------------------------------
    suspend fun kitchen(station: String): List<KitchenItem> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/kitchen?station=$station"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            val table = str(o, "tableName") ?: "À emporter"
            // The counter flag tests the table name after the fallback, so takeaway items are
            // never counter items. An unreadable sentAt uses the current time, a present ackAt
            // marks the item acknowledged, and a missing station falls back to the requested one.
            KitchenItem(
                o.getString("id"),
                o.getString("orderId"),
                str(o, "orderNumber").orEmpty(),
                table,
                str(o, "waiterName"),
                str(o, "productName") ?: "?",
                o.optDouble("quantity", 1.0),
                str(o, "notes"),
                str(o, "status") ?: "new",
                Dates.parse(str(o, "sentAt")) ?: System.currentTimeMillis(),
                str(o, "addedBy"),
                str(o, "station") ?: station,
                str(o, "ackAt") != null,
                table.startsWith("Comptoir")
            )
        }
    }

}
