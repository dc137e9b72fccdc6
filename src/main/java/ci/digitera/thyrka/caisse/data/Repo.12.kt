/*
 * Reads QR menu orders, the kitchen board, closings and failed print jobs from API paths, maps the
 * JSON into model objects, and accepts or rejects QR orders. Each suspend function moves to
 * Dispatchers.IO, calls manage with an HTTP method and path, and converts each array element,
 * filling defaults for absent fields. The calls are independent of one another.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Repo(private val scope: CoroutineScope) {

    // ─── QR menu orders ───

    suspend fun qrOrders(): List<QrOrder> = withContext(Dispatchers.IO) {
        // If the response is not a JSON array, the org.json constructor throws and the whole call
        // fails.
        val arr = JSONArray(manage("GET", "/api/v1/menu-orders"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            val items = (jsonField(o, "items") as? JSONArray) ?: JSONArray()
            val details = (jsonField(o, "details") as? JSONObject) ?: JSONObject()
            // Only id is required, since getString throws when it is missing. Other fields fall
            // back: mode "table", total 0.0, guests 2, item quantity 1.0, price 0.0. Each item
            // field is read under two key spellings.
            QrOrder(
                id = o.getString("id"),
                mode = str(o, "mode") ?: "table",
                table = str(o, "table"),
                total = o.optDouble("total", 0.0),
                items = (0 until items.length()).map { items.getJSONObject(it) }.map { it ->
                    QrItem(it.pick("Id", "id")?.toString() ?: "",
                           it.pick("Name", "name")?.toString() ?: "?",
                           (it.pick("Quantity", "quantity") as? Number)?.toDouble() ?: 1.0,
                           (it.pick("Price", "price") as? Number)?.toDouble() ?: 0.0)
                },
                clientName = str(details, "name"),
                clientPhone = str(details, "phone"),
                guests = details.optInt("guests", 2),
                startsAt = str(details, "startsAt"),
                pawaPaymentRef = details.optJSONObject("payment")?.let { str(it, "reference") },
                note = str(details, "note"))
        }
    }

    suspend fun rejectQr(id: String): Unit = withContext(Dispatchers.IO) {
        manage("POST", "/api/v1/menu-orders/$id/reject", JSONObject())
    }

    suspend fun acceptQr(r: QrOrder, tableId: String?): Unit = withContext(Dispatchers.IO) {
        // tableId is sent only when given; otherwise the body is an empty object.
        manage("POST", "/api/v1/menu-orders/${r.id}/accept", JSONObject().apply {
            if (tableId != null) put("tableId", tableId)
        })
    }

    // ─── Kitchen board ───

    suspend fun board(): List<BoardOrder> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/kitchen/board"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // The label falls back to number, then to "". ready is true only for the exact status
            // "ready".
            BoardOrder(it.getString("orderId"), str(it, "number") ?: "", str(it, "label") ?: str(it, "number") ?: "", str(it, "status") == "ready")
        }
    }

    // ─── Closings ───

    suspend fun closings(): Pair<List<Closing>, Pair<Boolean, String>> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/closings"))
        // A failed verify request is swallowed, so the closings still load.
        val verify = runCatching { JSONObject(manage("GET", "/api/v1/closings/verify")) }.getOrNull()
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // An unparsable periodEnd becomes 0L.
            Closing(it.getString("id"), it.optInt("number"), Dates.parse(str(it, "periodEnd")) ?: 0L,
                    str(it, "closedByName"), it.optInt("salesCount"), it.optDouble("net", 0.0), it.optInt("openSessions"))
        }
        // Without a verify response the result is (list, (true, "")).
        list to ((verify?.optBoolean("valid", true) ?: true) to (verify?.let { str(it, "message") } ?: ""))
    }

    suspend fun closingText(id: String): String = withContext(Dispatchers.IO) {
        // A missing text field yields "".
        str(JSONObject(manage("GET", "/api/v1/closings/$id")), "text") ?: ""
    }

    // ─── Failed print jobs ───

    suspend fun failedPrints(): List<PrintJob> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/print-jobs?status=failed"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // A missing createdAt becomes 0L.
            PrintJob(it.getString("id"), str(it, "documentType") ?: "", str(it, "documentNumber"),
                     str(it, "printerName"), str(it, "lastError"), Dates.parse(str(it, "createdAt")) ?: 0L)
        }
    }
}
