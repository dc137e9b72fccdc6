/*
 * Serializes a Coupon on the IO dispatcher and hands it to manage, using POST to the collection
 * when id is null and PUT to that coupon otherwise.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Creates (no id) or updates (with id) a promotion code. */
suspend fun Repo.saveCoupon(coupon: Repo.Coupon, id: String?) {
    withContext(Dispatchers.IO) {
        // expectedVersion is sent only on update: with a null id it is JSON null even when
        // coupon.version is set. The code is trimmed and uppercased, and a blank description
        // becomes null.
        val body = JSONObject()
            .put("code", coupon.code.trim().uppercase())
            .put("description", coupon.description?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("kind", coupon.kind).put("value", coupon.value).put("minAmount", coupon.minAmount)
            .put("maxUses", coupon.maxUses ?: JSONObject.NULL)
            .put("validFrom", coupon.validFrom ?: JSONObject.NULL)
            .put("validTo", coupon.validTo ?: JSONObject.NULL)
            .put("allEstablishments", coupon.all).put("isActive", coupon.active)
            .put("expectedVersion", id?.let { coupon.version } ?: JSONObject.NULL)
        val method = if (id == null) "POST" else "PUT"
        val path = if (id == null) "/api/v1/catalog/coupons" else "/api/v1/catalog/coupons/$id"
        manage(method, path, body)
    }
}
