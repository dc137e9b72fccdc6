/*
 * Fetches sales from the server for a mode and turns each array element into a ServerSale with
 * parseServerSale.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONArray

internal suspend fun Repo.serverSalesCall(mode: String): List<Repo.ServerSale> {
        // Any mode other than recent or pending falls back to the full sales list.
        val path = when (mode) {
            "recent" -> "/api/v1/sales/mine/recent"
            "pending" -> "/api/v1/sales/pending-payments"
            else -> "/api/v1/sales"
        }
        val arr = JSONArray(manage("GET", path))
        return List(arr.length()) { arr.getJSONObject(it).parseServerSale() }
}
