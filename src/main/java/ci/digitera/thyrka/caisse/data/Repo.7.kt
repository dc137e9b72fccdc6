/*
 * Wraps a set of HTTP JSON endpoints for reservations, deliveries and staff attendance, and turns
 * their replies into app model objects. Each public method runs on Dispatchers.IO and calls manage
 * with a method, a path and an optional JSONObject body. The reply is parsed as a JSONObject or a
 * JSONArray, and optional fields get fixed defaults. Shift parsing is shared by present and
 * attendanceReport.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Repo(private val scope: CoroutineScope) {

    // ---- Réservations ----

    suspend fun seat(r: Reservation, tableId: String?): String = withContext(Dispatchers.IO) {
        // A null tableId is sent as an explicit JSON null rather than left out, and the new id is
        // read from the reply.
        JSONObject(manage("POST", "/api/v1/reservations/${r.id}/seat",
            JSONObject().put("tableId", tableId ?: JSONObject.NULL))).getString("id")
    }

    // ---- Livraisons ----

    suspend fun deliveries(all: Boolean): List<Delivery> = withContext(Dispatchers.IO) {
        // The flag is put into the query as the text true or false.
        val a = JSONArray(manage("GET", "/api/v1/deliveries?all=$all"))
        (0 until a.length()).map { (a.getJSONObject(it)) }.map { o ->
            Delivery(o.getString("orderId"), str(o, "orderNumber") ?: "", str(o, "customerName") ?: "?",
                str(o, "phone") ?: "", str(o, "address") ?: "", str(o, "landmark"), o.optDouble("fee", 0.0),
                str(o, "driverId"), str(o, "driverName"), str(o, "status") ?: "pending", str(o, "note"),
                Dates.parse(str(o, "createdAt")) ?: 0L, o.optDouble("total", 0.0), o.optDouble("remaining", 0.0),
                o.optInt("itemCount"), o.optInt("readyCount"), o.optInt("preparingCount"), o.optLong("version"))
        }
    }

    suspend fun drivers(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        val a = JSONArray(manage("GET", "/api/v1/deliveries/staff"))
        (0 until a.length()).map { (a.getJSONObject(it)) }.map { o -> o.getString("id") to ((str(o, "displayName") ?: "?") + if (o.optBoolean("present")) " · présent" else "") }
    }

    suspend fun createDelivery(name: String, phone: String, address: String, landmark: String?, fee: Double, note: String?): String =
        withContext(Dispatchers.IO) { JSONObject(manage("POST", "/api/v1/deliveries", JSONObject()
            .put("customerName", name).put("customerPhone", phone).put("address", address)
            .put("landmark", landmark ?: JSONObject.NULL).put("deliveryFee", fee).put("note", note ?: JSONObject.NULL))).getString("orderId") }

    suspend fun deliveryStatus(d: Delivery, status: String, driverId: String?, reason: String?): Unit = withContext(Dispatchers.IO) {
        manage("POST", "/api/v1/deliveries/${d.orderId}/status", JSONObject().put("status", status)
            .put("driverId", driverId ?: JSONObject.NULL).put("reason", reason ?: JSONObject.NULL).put("expectedVersion", d.version))
    }

    // ---- Présences ----

    suspend fun present(): List<Shift> = withContext(Dispatchers.IO) {
        val a = JSONArray(manage("GET", "/api/v1/attendance/present"))
        (0 until a.length()).map { (a.getJSONObject(it)) }.map(::parseShift)
    }

    private fun parseShift(s: JSONObject) = Shift(s.getString("id"), str(s, "displayName") ?: "?",
        Dates.parse(str(s, "clockInAt")) ?: 0L, Dates.parse(str(s, "clockOutAt")), s.optDouble("hours", 0.0), s.optBoolean("corrected"))

    suspend fun attendanceReport(from: String?, to: String?): Pair<List<WorkSummary>, List<Shift>> = withContext(Dispatchers.IO) {
        val r = JSONObject(manage("GET", "/api/v1/attendance/report?from=$from&to=$to"))
        // A missing summary or shifts array becomes empty, so either list can come back empty
        // without an error.
        val s = r.optJSONArray("summary") ?: JSONArray()
        val sh = r.optJSONArray("shifts") ?: JSONArray()
        val summary = (0 until s.length()).map { (s.getJSONObject(it)) }.map { o -> WorkSummary(str(o, "displayName") ?: "?", o.optInt("days"), o.optInt("shifts"), o.optDouble("hours", 0.0), o.optInt("openShifts")) }
        val shifts = (0 until sh.length()).map { (sh.getJSONObject(it)) }.map(::parseShift)
        summary to shifts
    }

}
