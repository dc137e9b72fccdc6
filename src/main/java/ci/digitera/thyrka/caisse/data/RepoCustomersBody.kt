/*
 * Searches customers by trimmed query, optionally adding withDebt=true, and parses each element of
 * the returned array with parseCustomer.
 */
package ci.digitera.thyrka.caisse.data

import java.net.URLEncoder
import org.json.JSONArray

/** Recherche les clients, avec option de filtre sur les clients endettés. */
internal fun Repo.customersBody(query: String, withDebt: Boolean): List<Repo.Customer> {
    // The query is encoded as form data, so "a b" is sent as "a+b".
    val q = URLEncoder.encode(query.trim(), "UTF-8")
    val path = "/api/v1/customers?q=$q${if (withDebt) "&withDebt=true" else ""}"
    val array = JSONArray(manage("GET", path))
    return (0 until array.length()).map { parseCustomer(array.getJSONObject(it)) }
}
