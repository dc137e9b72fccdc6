/*
 * Acknowledges kitchen items in one call. An empty list makes no call, and ids beyond the first
 * 200 are not sent.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONArray
import org.json.JSONObject

/** Accuse réception des articles cuisine (200 au plus par appel). */
internal fun Repo.ackKitchenBody(ids: List<String>) {
    if (ids.isEmpty()) return
    manage("POST", "/api/v1/kitchen/ack", JSONObject().put("itemIds", JSONArray(ids.take(200))))
}
