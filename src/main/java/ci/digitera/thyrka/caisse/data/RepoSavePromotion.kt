/*
 * Builds one request body for a promotion, then posts it as new or puts it over the existing
 * record, depending on whether existing is null. The product list, date range and version cannot
 * be edited here, so they are copied from the existing record's raw JSON, or sent as null or empty
 * for a new promotion.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun Repo.savePromotion(
    existing: Repo.Promotion?,
    name: String,
    kind: String,
    value: Double,
    scope: String,
    categoryId: String?,
    days: List<Int>,
    start: String?,
    end: String?,
    active: Boolean,
) {
    val raw = existing?.raw
    val body = JSONObject()
        .put("name", name.trim())
        .put("kind", kind)
        .put("value", value)
        .put("scope", scope)
        .put("categoryId", if (scope == "category" && categoryId != null) categoryId else JSONObject.NULL)
        .put("productIds", if (scope == "product") raw?.optJSONArray("productIds") ?: JSONArray() else JSONObject.NULL)
        .put("days", JSONArray(days))
        .put("startTime", start?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
        .put("endTime", end?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
        .put("startsOn", raw?.let { str(it, "startsOn") }?.take(10) ?: JSONObject.NULL)
        .put("endsOn", raw?.let { str(it, "endsOn") }?.take(10) ?: JSONObject.NULL)
        .put("isActive", active)
        .put("expectedVersion", raw?.optLong("version") ?: JSONObject.NULL)
    if (existing == null) {
        manage("POST", "/api/v1/catalog/promotions", body)
    } else {
        manage("PUT", "/api/v1/catalog/promotions/${existing.id}", body)
    }
    // A failed refresh does not fail the save.
    runCatching { refreshSnapshot() }
}
