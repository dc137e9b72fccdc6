/*
 * Maps point-of-sale actions onto REST calls and turns the JSON replies into the app's model
 * objects. Each public suspend method moves to the IO dispatcher, builds a path or JSON body,
 * sends it through manage (or api.call for the PIN login), and parses the reply with org.json,
 * filling absent fields with defaults. parseOrder and parseServerSale are the shared parsers.
 * asManager wraps a block with a short-lived manager token, and decidePayment can take that token
 * as asToken.
 */
package ci.digitera.thyrka.caisse.data

import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Accès aux données via l'API REST. */
class Repo(
    private val api: Api,
    private val scope: CoroutineScope,
) {

    /**
     * Builds an OrderInfo from an order object. A missing items array gives no lines, and items
     * with status "cancelled" are dropped before mapping, while total is taken from the server as
     * sent.
     */
    private fun parseOrder(o: JSONObject): OrderInfo {
        val arr = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.str("status") != "cancelled" }
        return OrderInfo(
            id = o.getString("id"),
            orderNumber = o.str("orderNumber").orEmpty(),
            tableName = o.str("tableName"),
            status = o.str("status") ?: "open",
            version = o.optLong("version"),
            total = o.optDouble("total", 0.0),
            paidTotal = o.optDouble("paidTotal", 0.0),
            remainingTotal = o.optDouble("remainingTotal", o.optDouble("total", 0.0)),
            waiterName = o.str("waiterName"),
            lines = items.map { it ->
                OrderLine(
                    id = it.getString("id"),
                    productId = it.str("productId"),
                    productName = it.str("productName") ?: "?",
                    quantity = it.optDouble("quantity", 1.0),
                    unitPrice = it.optDouble("unitPrice", 0.0),
                    lineTotal = it.optDouble("lineTotal", 0.0),
                    status = it.str("status") ?: "draft",
                    notes = it.str("notes"),
                    sent = it.str("saleId") != null,
                )
            },
        )
    }

    /** Ajoute des articles à une table. */
    suspend fun addToTable(table: TableInfo, lines: List<CartLine>, guests: Int?): OrderInfo =
        withContext(Dispatchers.IO) {
            // The cart line's localId is sent as productId. notes is left out for blank notes, and
            // guests is sent only when not null.
            val raw = manage(
                "POST", "/api/v1/orders/add-lines",
                JSONObject().apply {
                    put("establishmentId", store.establishmentId)
                    put("tableId", table.id)
                    put("source", "pos")
                    if (guests != null) put("guests", guests)
                    put("items", JSONArray().apply {
                        lines.forEach {
                            put(JSONObject().apply {
                                put("productId", it.localId)
                                put("quantity", it.qty)
                                if (!it.note.isNullOrBlank()) put("notes", it.note)
                            })
                        }
                    })
                },
            )
            // The reply must contain an "order" object, or getJSONObject throws JSONException.
            parseOrder(JSONObject(raw).getJSONObject("order"))
        }

    /** Contrôle un code promo (GET /coupons/check). */
    suspend fun checkCoupon(code: String, amount: Double): CouponInfo =
        withContext(Dispatchers.IO) {
            // The code is trimmed and URL-encoded. amount is appended through Double's toString,
            // so 1500.0 becomes "amount=1500.0".
            val raw = manage(
                "GET",
                "/api/v1/coupons/check?code=" + java.net.URLEncoder.encode(code.trim(), "UTF-8") + "&amount=" + amount,
            )
            val o = JSONObject(raw)
            // If the reply has no code, the trimmed input in upper case is used instead, so "
            // promo10 " becomes "PROMO10". discount defaults to 0.
            CouponInfo(o.str("code") ?: code.trim().uppercase(), o.optDouble("discount", 0.0), o.str("description"))
        }

    /** Paramètres de fidélité (GET /loyalty/rules). */
    suspend fun loyaltyRules(): LoyaltyRules = withContext(Dispatchers.IO) {
        val o = JSONObject(manage("GET", "/api/v1/loyalty/rules"))
        // When fields are absent, the defaults are enabled false, pointValue 25.0 and minRedeem
        // 20.
        LoyaltyRules(o.optBoolean("enabled"), o.optDouble("pointValue", 25.0), o.optInt("minRedeem", 20))
    }

    /** Échange le code PIN d'un responsable contre un jeton temporaire, l'utilise puis le révoque. */
    suspend fun <T> asManager(manager: Staff, pin: String, block: suspend (String) -> T): T =
        withContext(Dispatchers.IO) {
            // Logs in through api.call directly rather than manage, with an 8-second timeout. A
            // reply without accessToken is treated as a refusal.
            val token = try {
                JSONObject(
                    api.call(
                        "POST", "/api/v1/auth/pin-login",
                        JSONObject().apply {
                            put("establishmentId", store.establishmentId)
                            put("username", manager.username)
                            put("pin", pin)
                        },
                        timeoutSec = 8,
                    ),
                ).str("accessToken")
                    ?: throw IOException("Code du responsable refusé.")
            } catch (e: ApiException) {
                // Status 401 or 400 becomes the wrong-PIN message, and any other ApiException
                // keeps its own message. Both are rethrown as IOException, so callers catch a
                // single type.
                val msg = if (e.status == 401 || e.status == 400) "Code PIN du responsable incorrect."
                    else e.message ?: "Validation impossible."
                throw IOException(msg)
            }
            // block runs only after a token has been obtained.
            try {
                block(token)
            } finally {
                // Logout runs even if block throws. runCatching swallows any logout failure, so it
                // never replaces block's result or exception.
                runCatching { manage("POST", "/api/v1/auth/logout", JSONObject(), asToken = token) }
            }
        }

    /**
     * Shared by serverSales and saleInfo. createdAt is 0 when Dates.parse returns null, and absent
     * amounts default to 0.
     */
    private fun JSONObject.parseServerSale() = ServerSale(
        id = getString("id"),
        documentNumber = str("documentNumber"),
        createdAt = Dates.parse(str("createdAt")) ?: 0L,
        grandTotal = optDouble("grandTotal", 0.0),
        amountPaid = optDouble("amountPaid", 0.0),
        refundedTotal = optDouble("refundedTotal", 0.0),
        status = str("status").orEmpty(),
        paymentStatus = str("paymentStatus").orEmpty(),
        createdByName = str("createdByName"),
        customerName = str("customerName"),
        pendingTotal = optDouble("pendingTotal", 0.0),
    )

    /** Ventes de l'établissement, lues sur le serveur. */
    suspend fun serverSales(mode: String = "today"): List<ServerSale> = withContext(Dispatchers.IO) {
        // The establishment id is URL-encoded but mode is appended as given, defaulting to
        // "today". The reply is read as a top-level JSON array.
        val arr = JSONArray(
            manage(
                "GET",
                "/api/v1/sales?establishmentId=" + URLEncoder.encode(store.establishmentId, "UTF-8") +
                    "&dateRange=" + mode,
            ),
        )
        (0 until arr.length()).map { arr.getJSONObject(it).parseServerSale() }
    }

    /** Approuve ou rejette une demande de confirmation de paiement en attente. */
    suspend fun decidePayment(paymentId: String, confirm: Boolean, text: String?,
                              asToken: String? = null) {
        withContext(Dispatchers.IO) {
            // confirm selects the approve or reject path. The body carries managerPin, trimmed,
            // only when text is not blank.
            manage(
                "POST",
                "/api/v1/sales/payment-confirmations/" + paymentId + (if (confirm) "/approve" else "/reject"),
                JSONObject().apply { if (!text.isNullOrBlank()) put("managerPin", text.trim()) },
                asToken = asToken,
            )
        }
    }

    /** Détail d'une vente : articles et paiements. */
    suspend fun saleInfo(id: String): SaleInfo = withContext(Dispatchers.IO) {
        val o = JSONObject(manage("GET", "/api/v1/sales/$id"))
        val itemsArr = o.optJSONArray("items") ?: JSONArray()
        val paysArr = o.optJSONArray("payments") ?: JSONArray()
        // grandTotal absent du détail : on retombe sur total.
        val sale = o.put("grandTotal", o.optDouble("grandTotal", o.optDouble("total", 0.0))).parseServerSale()
        SaleInfo(
            sale,
            (0 until itemsArr.length()).map { itemsArr.getJSONObject(it) }.map { it ->
                SaleItemInfo(
                    it.getString("id"), it.str("productName") ?: "?", it.optDouble("quantity", 0.0),
                    it.optDouble("refundedQuantity", 0.0),
                    it.optDouble("unitPrice", 0.0), it.optDouble("lineTotal", 0.0),
                )
            },
            (0 until paysArr.length()).map { paysArr.getJSONObject(it) }
                .filter { (it.str("status") ?: "") != "voided" }
                .map { (it.str("method") ?: "") to it.optDouble("amount", 0.0) },
            (0 until paysArr.length()).map { paysArr.getJSONObject(it) }.map { p ->
                PaymentLine(p.optString("id"), p.str("method") ?: "", p.optDouble("amount", 0.0),
                    p.str("status") ?: "", p.str("providerReference"))
            },
        )
    }

}
