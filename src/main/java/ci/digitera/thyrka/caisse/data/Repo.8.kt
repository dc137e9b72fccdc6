/*
 * Wraps the attendance, customer and stock endpoints in suspend functions that switch to the IO
 * dispatcher, send a JSON body or query string through manage, and parse the returned text into
 * model objects. Clocking takes two calls in a fixed order: a capture request returns a challenge
 * id, and the clock request must carry that id along with the photo and PIN. Customer list, detail
 * and save results all go through parseCustomer, so their fields map the same way. Missing numeric
 * or text fields fall back to zero, null or placeholder defaults, while a missing id makes
 * getString throw.
 */
package ci.digitera.thyrka.caisse.data

import android.util.Base64
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Repo(private val scope: CoroutineScope) {

    /** Pointage : demande un défi de capture, puis envoie la photo et le PIN ; renvoie le message à afficher. */
    suspend fun clock(staff: Staff, pin: String, photoPng: ByteArray): String = withContext(Dispatchers.IO) {
        // The challenge must be fetched first, because its id links the following clock request to
        // this capture.
        val challenge = JSONObject(
            manage("POST", "/api/v1/attendance/capture",
                JSONObject().put("employeeId", staff.id))
        )
        val challengeId = challenge.getString("id")
        // NO_WRAP keeps the base64 on a single line, so the data URL contains no line breaks.
        val photoDataUrl = "data:image/png;base64," + Base64.encodeToString(photoPng, Base64.NO_WRAP)
        val clocked = JSONObject(
            manage("POST", "/api/v1/attendance/clock",
                JSONObject().put("username", staff.username).put("pin", pin)
                    .put("employeeId", staff.id).put("challengeId", challengeId)
                    .put("photoDataUrl", photoDataUrl))
        )
        // If "at" is missing or unparseable, or local formatting returns null, the time shows as
        // an empty string.
        val at = Dates.parse(clocked.str("at"))?.let { Dates.local(it, "HH:mm") ?: "" } ?: ""
        // Any action other than exactly "in" is shown as a departure.
        if (clocked.str("action") == "in")
            "Arrivée de ${clocked.str("displayName") ?: staff.displayName} à $at."
        else {
            // A null hoursWorked ends the message with a plain period; otherwise hours use one
            // decimal in the French locale, so 7.5 becomes " · 7,5 h travaillées."
            val hours = if (clocked.isNull("hoursWorked")) "."
            else " · ${"%.1f".format(Locale.FRANCE, clocked.optDouble("hoursWorked"))} h travaillées."
            "Départ de ${clocked.str("displayName") ?: staff.displayName} à $at$hours"
        }
    }

    // ── Clients ──────────────────────────────────────────────────────────────────

    private fun parseCustomer(c: JSONObject) = Customer(
        id = c.getString("id"), name = c.str("name") ?: "?", phone = c.str("phone"),
        email = c.str("email"), notes = c.str("notes"),
        creditLimit = if (c.isNull("creditLimit")) null else c.optDouble("creditLimit"),
        debt = c.optDouble("debt", 0.0), salesCount = c.optInt("salesCount"),
        totalSpent = c.optDouble("totalSpent", 0.0),
        lastVisit = Dates.parse(c.str("lastVisitAt")),
        loyaltyPoints = c.optInt("loyaltyPoints"),
        marketingConsent = c.optBoolean("marketingConsent"), active = c.optBoolean("isActive", true),
        version = c.optLong("version"),
    )

    suspend fun customers(query: String = "", withDebt: Boolean = false): List<Customer> =
        withContext(Dispatchers.IO) {
            val qs = mutableListOf<String>()
            // Blank queries add no parameter; for example, query "ab" with withDebt true builds
            // "?q=" plus encPlus("ab") followed by "&withDebt=true".
            if (query.isNotBlank()) qs += "q=${encPlus(query)}"
            if (withDebt) qs += "withDebt=true"
            // The "?" is added only when at least one parameter exists, so a plain listing
            // requests the bare path.
            val list = JSONArray(manage("GET", "/api/v1/customers" +
                if (qs.isEmpty()) "" else "?" + qs.joinToString("&")))
            (0 until list.length()).map { list.getJSONObject(it) }.map { parseCustomer(it) }
        }

    suspend fun customer(id: String): CustomerDetail = withContext(Dispatchers.IO) {
        val d = JSONObject(manage("GET", "/api/v1/customers/$id"))
        // Missing sales or settlements arrays are read as empty lists instead of failing.
        val sales = d.optJSONArray("sales") ?: JSONArray()
        val settlements = d.optJSONArray("settlements") ?: JSONArray()
        CustomerDetail(
            customer = parseCustomer(d.getJSONObject("customer")),
            sales = (0 until sales.length()).map { sales.getJSONObject(it) }.map {
                // A sale whose createdAt is missing or unparseable gets timestamp 0L; a missing
                // paymentStatus becomes an empty string.
                CustomerSale(it.getString("id"), it.str("documentNumber"),
                    Dates.parse(it.str("createdAt")) ?: 0L, it.optDouble("total", 0.0),
                    it.optDouble("due", 0.0), it.str("paymentStatus") ?: "")
            },
            settlements = (0 until settlements.length()).map { settlements.getJSONObject(it) }.map {
                // Each settlement becomes a triple of method, amount and timestamp, with empty,
                // zero and 0L defaults.
                Triple(it.str("method") ?: "", it.optDouble("amount", 0.0),
                    Dates.parse(it.str("createdAt")) ?: 0L)
            })
    }

    suspend fun saveCustomer(
        id: String?, name: String, phone: String, email: String, notes: String,
        creditLimit: Double?, marketing: Boolean, version: Long?,
    ): Customer = withContext(Dispatchers.IO) {
        // With org.json, put with a null value removes the key, so a null version is left out of
        // the body.
        val body = JSONObject().put("name", name).put("phone", phone).put("email", email)
            .put("notes", notes).put("marketingConsent", marketing)
            .put("version", version)
        // A null creditLimit is omitted entirely rather than sent as a value.
        if (creditLimit != null) body.put("creditLimit", creditLimit)
        // A null id creates the customer with POST; any other id updates that customer with PUT.
        // Both responses are parsed into the saved Customer.
        parseCustomer(JSONObject(
            if (id == null) manage("POST", "/api/v1/customers", body)
            else manage("PUT", "/api/v1/customers/$id", body)))
    }

    /** Règle la dette d'un client ; renvoie le montant appliqué et la monnaie rendue. */
    suspend fun settle(customerId: String, amount: Double, method: String,
                       tendered: Double?, sessionId: String): Pair<Double, Double> =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("customerId", customerId).put("amount", amount)
                .put("method", method).put("sessionId", sessionId)
            // tendered is sent only when the caller supplies it.
            if (tendered != null) body.put("tendered", tendered)
            val r = JSONObject(manage("POST", "/api/v1/sales/settlements", body))
            // If the response lacks appliedTotal, the requested amount is returned; a missing
            // change reads as 0.0.
            r.optDouble("appliedTotal", amount) to r.optDouble("change", 0.0)
        }

    // ── Stock ────────────────────────────────────────────────────────────────────

    suspend fun stockBalances(): List<StockItem> = withContext(Dispatchers.IO) {
        // Defaults per item: unit "unit", level "ok", quantity and value 0.0; isIngredient is true
        // only when productType is exactly "ingredient".
        val list = JSONArray(manage("GET", "/api/v1/inventory/balances"))
        (0 until list.length()).map { list.getJSONObject(it) }.map { o ->
            StockItem(
                productId = o.getString("productId"), name = o.str("name") ?: "?",
                category = o.str("category"), unit = o.str("unit") ?: "unit",
                quantity = o.optDouble("quantity", 0.0),
                alertThreshold = if (o.isNull("alertThreshold")) null else o.optDouble("alertThreshold"),
                lastCost = if (o.isNull("lastCost")) null else o.optDouble("lastCost"),
                value = o.optDouble("value", 0.0), level = o.str("level") ?: "ok",
                isIngredient = o.str("productType") == "ingredient",
            )
        }
    }

    suspend fun stockMovements(productId: String): List<StockMove> = withContext(Dispatchers.IO) {
        val list = JSONArray(manage("GET", "/api/v1/inventory/products/$productId/movements"))
        (0 until list.length()).map { list.getJSONObject(it) }.map {
            // A missing type becomes an empty string, and an unparseable createdAt becomes 0L.
            StockMove(it.str("type") ?: "", it.optDouble("quantity", 0.0),
                it.str("reason"), Dates.parse(it.str("createdAt")) ?: 0L, it.str("createdBy"))
        }
    }

    /** Enregistre un mouvement de stock pour un produit. */
    suspend fun stockMove(productId: String, type: String, quantity: Double,
                          reason: String, reasonCode: String? = null,
                          unitCost: Double? = null) {
        // The response from manage is discarded, so callers get no result beyond completion.
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("productId", productId).put("type", type)
                .put("quantity", quantity).put("reason", reason)
            if (reasonCode != null) body.put("reasonCode", reasonCode)
            // A unitCost of zero or less is treated the same as no cost and is not sent.
            if (unitCost != null && unitCost > 0) body.put("unitCost", unitCost)
            manage("POST", "/api/v1/inventory/movements", body)
        }
    }

}
