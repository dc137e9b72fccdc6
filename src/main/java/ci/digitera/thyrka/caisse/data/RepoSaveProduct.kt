/*
 * Creates or updates a catalog product through the server API, then refreshes the local snapshot.
 * A new product is posted with fixed defaults for product type, unit and station. An edit first
 * loads the whole product list to find the current record, then sends back the fields the caller
 * does not edit, together with its version. An exception from manage or from the lookup
 * propagates, and the refresh is then skipped.
 */
package ci.digitera.thyrka.caisse.data

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun Repo.saveProduct(
    id: String?,
    name: String,
    price: Double,
    categoryId: String?,
    trackStock: Boolean,
) {
    // A null id means create, so there is no current record: productType, baseUnit and station get
    // fixed values, and sku, barcodes and description are not sent.
    if (id == null) {
        manage(
            "POST",
            "/api/v1/catalog/products",
            JSONObject()
                .put("name", name.trim())
                .put("price", price)
                .put("categoryId", categoryId ?: JSONObject.NULL)
                .put("trackStock", trackStock)
                .put("productType", "simple")
                .put("baseUnit", "unit")
                .put("station", "none")
                .put("isActive", true),
        )
    } else {
        // The PUT body rewrites every field, so the current record is needed. It is found by
        // scanning the full list rather than by fetching a single id.
        val all = JSONArray(manage("GET", "/api/v1/catalog/products"))
        val current = (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
            ?: throw IOException("Produit introuvable.")
        // The stored barcodes text is split on commas, semicolons and spaces, so "a, b;c" becomes
        // a, b and c, and the empty pieces between two separators are dropped.
        val barcodes = str(current, "barcodes").orEmpty().split(',', ';', ' ')
            .map(String::trim).filter(String::isNotEmpty)
        manage(
            "PUT",
            "/api/v1/catalog/products/$id",
            JSONObject()
                .put("name", name.trim())
                .put("price", price)
                .put("sku", str(current, "sku") ?: JSONObject.NULL)
                .put("categoryId", categoryId ?: JSONObject.NULL)
                .put("productType", str(current, "productType") ?: "simple")
                .put("baseUnit", str(current, "baseUnit") ?: "unit")
                .put("trackStock", trackStock)
                .put("station", str(current, "station") ?: "none")
                .put("description", str(current, "description") ?: JSONObject.NULL)
                .put("barcodes", JSONArray(barcodes))
                .put("alertThreshold", if (current.isNull("alertThreshold")) JSONObject.NULL else current.optDouble("alertThreshold"))
                .put("isActive", true)
                .put("expectedVersion", current.optLong("version")),
        )
    }
    // This call is not wrapped, so a failed refresh makes the save throw even though the write
    // already went through.
    refreshSnapshot()
}
