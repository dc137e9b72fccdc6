/*
 * Turns the backend's JSON payload into an immutable Snapshot covering the device, shop,
 * catalogue, staff, the open cash session, payment methods and the license. parse is the entry
 * point. It reads the sections the payload must contain with get* calls, which throw JSONException
 * when a key is missing. Optional fields are read with opt* calls and given defaults, so a sparse
 * payload still produces usable values. parseOptions builds each product's option groups, and the
 * finished snapshot answers feature checks and category lists without further parsing.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot en memoire, parse depuis le JSON du backend.
 */
data class Snapshot(
    val receivedAt: Long,
    val serverTime: Long,
    val deviceName: String,
    val prefix: String,
    val maxOfflineHours: Int,
    val rejectedSales: Int,
    val registerError: String?,
    val shop: ShopInfo,
    val products: List<Product>,
    val staff: List<Staff>,
    val session: OpenSession?,
    val paymentMethods: List<String>,
    val license: LicenseInfo,
) {
    /**
     * Feature gating looks only at the set that parse built from the license's "features" array.
     */
    fun has(feature: String): Boolean = license.features.contains(feature)

    /**
     * Computed once, on first access. Categories keep first-seen product order with duplicates
     * dropped, and products sent without a category show up as "Autres".
     */
    val categories: List<String> by lazy { products.map { it.category }.distinct() }

    companion object {
        fun parse(text: String, receivedAt: Long): Snapshot {
            val o = JSONObject(text)
            val device = o.getJSONObject("device")
            val est = o.getJSONObject("establishment")
            val lic = o.getJSONObject("license")
            val products = o.getJSONArray("products")
            val staff = o.getJSONArray("staff")
            val session = o.optJSONObject("cashSession")
            // An absent or unparsable serverTime falls back to the local reception time. In that
            // case serverTime and receivedAt are equal, giving a zero offset instead of no value.
            val serverTime: Long = Dates.parse(o.optString("serverTime")) ?: receivedAt

            return Snapshot(
                receivedAt = receivedAt,
                serverTime = serverTime,
                deviceName = device.str("name").orEmpty(),
                prefix = device.str("prefix") ?: "T",
                maxOfflineHours = device.optInt("maxOfflineHours", 72),
                rejectedSales = device.optInt("rejectedSales", 0),
                registerError = device.str("registerError"),
                shop = ShopInfo(
                    name = est.str("brandName") ?: est.str("name") ?: "THYRKA",
                    address = est.str("receiptAddress"),
                    phone = est.str("receiptPhone"),
                    footer = est.str("receiptFooter"),
                    currency = est.str("currency") ?: "XOF",
                    taxEnabled = est.optBoolean("taxEnabled", false),
                    taxRate = est.optDouble("taxRate", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                    taxLabel = est.str("taxLabel") ?: "TVA",
                ),
                products = (0 until products.length()).map { i ->
                    val p = products.getJSONObject(i)
                    // A NaN price becomes 0.0. promoPrice is null when the key is missing or JSON
                    // null. A product counts as soldOut if either soldOut or saleBlocked is true.
                    Product(
                        id = p.getString("id"),
                        name = p.str("name") ?: "?",
                        price = p.optDouble("price", 0.0).let { if (it.isNaN()) 0.0 else it },
                        promoPrice = if (p.isNull("promoPrice")) null else p.optDouble("promoPrice"),
                        promoName = p.str("promoName"),
                        category = p.str("category") ?: "Autres",
                        stockLevel = p.str("stockLevel") ?: "none",
                        soldOut = p.optBoolean("soldOut", false) || p.optBoolean("saleBlocked", false),
                        options = parseOptions(p.optJSONArray("options")),
                        barcodes = p.optJSONArray("barcodes")?.let { arr ->
                            (0 until arr.length()).map { arr.optString(it) }
                        } ?: emptyList(),
                        station = p.str("station") ?: "none",
                    )
                },
                staff = (0 until staff.length()).map { i ->
                    val s = staff.getJSONObject(i)
                    // displayName falls back to username. optString returns an empty string when
                    // the key is missing, so both fields are non-null.
                    Staff(
                        id = s.getString("id"),
                        username = s.optString("username"),
                        displayName = s.str("displayName") ?: s.optString("username"),
                        roles = s.optJSONArray("roles").strings(),
                        permissions = s.optJSONArray("permissions").strings().toSet(),
                        pinVersion = s.optString("pinVersion"),
                    )
                },
                session = session?.let {
                    // Only built when cashSession is a JSON object. An unparsable openedAt becomes
                    // 0L, the epoch.
                    OpenSession(
                        id = it.getString("id"),
                        openedBy = it.optString("openedBy"),
                        openedAt = Dates.parse(it.optString("openedAt")) ?: 0L,
                        openingFloat = it.optDouble("openingFloat", 0.0),
                    )
                },
                paymentMethods = o.optJSONArray("paymentMethods").strings().ifEmpty {
                    // An empty payment method list is replaced by cash and mobile money, so
                    // checkout always has at least two methods to offer.
                    listOf("cash", "mobile_money")
                },
                license = LicenseInfo(
                    state = lic.str("state").orEmpty(),
                    canOperate = lic.optBoolean("canOperate", true),
                    planName = lic.str("planName").orEmpty(),
                    message = lic.str("message").orEmpty(),
                    validUntil = Dates.parse(lic.optString("validUntil")) ?: 0L,
                    graceUntil = Dates.parse(lic.optString("graceUntil")) ?: 0L,
                    signed = lic.str("signed"),
                    publicKey = lic.str("publicKey"),
                    features = lic.optJSONArray("features").strings().toSet(),
                ),
            )
        }

        /**
         * A null array yields no groups, so products without options get an empty list.
         */
        private fun parseOptions(arr: JSONArray?): List<OptGroup> {
            if (arr == null) return emptyList()
            // Entries that are not objects are skipped instead of failing the whole parse. By
            // contrast, a non-object choice inside a group throws through getJSONObject.
            return (0 until arr.length()).mapNotNull { i ->
                val g = arr.optJSONObject(i) ?: return@mapNotNull null
                // A missing "choices" array becomes an empty one. The filter at the end then drops
                // that group, so every group kept has at least one choice.
                val choices = g.optJSONArray("choices") ?: JSONArray()
                // By default a group allows zero to one choice, meaning optional and
                // single-select.
                OptGroup(
                    id = g.optString("id"),
                    name = g.optString("name"),
                    min = g.optInt("min", 0),
                    max = g.optInt("max", 1),
                    choices = (0 until choices.length()).map { c ->
                        val ch = choices.getJSONObject(c)
                        // A choice without a price adds 0.0 to the product price.
                        OptChoice(ch.optString("id"), ch.optString("name"), ch.optDouble("price", 0.0))
                    },
                )
            }.filter { it.choices.isNotEmpty() }
        }
    }
}
