/*
 * Runs the cashier's server-backed requests for spending approvals, product availability, sales
 * reports and table reservations. Every public method switches to Dispatchers.IO, passes a method,
 * path and optional JSON body to manage, and parses the returned text with org.json into Approval,
 * Report or Reservation values. Reservation reads and writes both go through parseResa, and edits
 * and status changes send the row's version as expectedVersion.
 */
package ci.digitera.thyrka.caisse.data

import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Repo(private val db: AppDb, private val api: Api, private val outbox: Outbox, private val scope: CoroutineScope) {

    /** Spending approvals: sends a request and returns its id. */
    suspend fun requestApproval(kind: String, amount: Double, reason: String?, reference: String?): String = withContext(
        Dispatchers.IO) {
        // A null reason is put directly, which org.json treats as removing the key, so it is left
        // out of the body; a null reference is sent as an explicit JSON null.
        val d = JSONObject(
            manage(
                "POST", "/api/v1/approvals",
                JSONObject().put("kind", kind).put("amount", amount).put("reason", reason)
                    .put("reference", reference ?: JSONObject.NULL)
            )
        )
        // getString throws if the response has no id.
        d.getString("id")
    }

    /** Reads an approval's decision; the status falls back to pending. */
    suspend fun approval(id: String): Approval = withContext(Dispatchers.IO) {
        val d = JSONObject(manage("GET", "/api/v1/approvals/$id"))
        // The decider's name and the note stay null when absent.
        Approval(id, str(d, "status") ?: "pending", str(d, "decidedByName"), str(d, "decisionNote"))
    }

    /** Marks a product sold out or available, then refreshes the snapshot (a failed refresh is ignored). */
    suspend fun setSoldOut(productId: String, soldOut: Boolean) =
        withContext(Dispatchers.IO) {
            // A failing POST propagates to the caller, while a failing refresh does not.
            manage("POST", "/api/v1/products/$productId/sold-out", JSONObject().put("soldOut", soldOut))
            runCatching { refreshSnapshot() }
            Unit
        }

    /** Sales report for a period, read from the server's summary. */
    suspend fun report(from: String, to: String): Report = withContext(Dispatchers.IO) {
        val d = JSONObject(manage("GET", "/api/v1/reports/summary?from=$from&to=$to"))
        // getJSONObject throws when kpis is missing, unlike the optional arrays read below.
        val k = d.getJSONObject("kpis")
        fun points(key: String): List<Point> {
            // A missing array yields an empty list, and a missing label becomes an empty string.
            val a = d.optJSONArray(key) ?: JSONArray()
            return (0 until a.length()).map { a.getJSONObject(it) }
                .map { Point(str(it, "label").orEmpty(), it.optInt("count"), it.optDouble("amount", 0.0), it.optDouble("quantity", 0.0)) }
        }
        // Totals per payment method; voided payments are left out.
        val pay = d.optJSONArray("payments") ?: JSONArray()
        // A row without a status counts as captured and is kept.
        val payList = (0 until pay.length()).map { pay.getJSONObject(it) }
            .filter { (str(it, "status") ?: "captured") != "voided" }
        // Rows with no method are grouped under an empty label. For example, two card rows with
        // counts 3 and 2 and amounts 10 and 5 give Point("card", 5, 15.0, 0.0).
        val revenue = payList.groupBy { str(it, "method") ?: "" }
            .map { (m, rs) -> Point(m, rs.sumOf { it.optInt("count") }, rs.sumOf { it.optDouble("amount", 0.0) }, 0.0) }
        // The period falls back to the requested from and to when the server omits them.
        Report(
            str(d, "from") ?: from, str(d, "to") ?: to,
            k.optInt("salesCount"), k.optDouble("gross", 0.0), k.optDouble("refunded", 0.0),
            k.optDouble("net", 0.0), k.optDouble("averageTicket", 0.0), k.optDouble("itemsSold", 0.0),
            k.optInt("voidedCount"), k.optDouble("voidedTotal", 0.0), k.optDouble("creditGranted", 0.0),
            k.optDouble("discounts", 0.0), k.optDouble("taxIncluded", 0.0), k.optDouble("previousGross", 0.0),
            points("byHour"), points("byDay"), points("topProducts"),
            points("byCategory"), points("byCashier"), revenue,
        )
    }

    /** Builds a table reservation from its JSON. */
    private fun parseResa(r: JSONObject) = Reservation(
        r.getString("id"), str(r, "name") ?: "?", str(r, "phone"), r.optInt("partySize", 2),
        Dates.parse(str(r, "startsAt")) ?: 0L, r.optInt("durationMinutes", 90), str(r, "tableId"),
        str(r, "tableName"), str(r, "status") ?: "booked", str(r, "note"),
        str(r, "orderId"), r.optLong("version")
    )

    /**
     * The day string is placed into the query unchanged.
     */
    suspend fun reservations(day: String): List<Reservation> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/reservations?date=$day"))
        (0 until arr.length()).map { parseResa(arr.getJSONObject(it)) }
    }

    /** Creates a reservation when [id] is null, otherwise edits it. Returns the stored row. */
    suspend fun saveReservation(
        id: String?, name: String, phone: String?, party: Int, at: Long,
        duration: Int, tableId: String?, note: String?, version: Long?
    ): Reservation = withContext(Dispatchers.IO) {
        // Renders UTC ISO-8601, so 0 becomes 1970-01-01T00:00:00Z.
        val iso = Instant.ofEpochMilli(at).toString()
        val body = JSONObject().put("name", name).put("phone", phone ?: JSONObject.NULL)
            .put("partySize", party).put("startsAt", iso).put("durationMinutes", duration)
            .put("tableId", tableId ?: JSONObject.NULL).put("note", note ?: JSONObject.NULL)
        // Each create gets a fresh random idempotency key, so two separate calls make two
        // reservations. An edit is a PATCH whose expectedVersion falls back to 0 when version is
        // null.
        val saved = if (id == null) { body.put("idempotencyKey", "RSV-${UUID.randomUUID()}"); JSONObject(manage("POST", "/api/v1/reservations", body)) }
        else JSONObject(manage("PATCH", "/api/v1/reservations/$id", body.put("expectedVersion", version ?: 0L)))
        parseResa(saved)
    }

    /**
     * Sends the version held in r, so an r read before a later change carries the older number.
     */
    suspend fun reservationStatus(r: Reservation, status: String, reason: String?) = withContext(Dispatchers.IO) {
        manage(
            "POST", "/api/v1/reservations/${r.id}/status",
            JSONObject().put("status", status).put("reason", reason ?: JSONObject.NULL).put("expectedVersion", r.version)
        )
        Unit
    }
}
