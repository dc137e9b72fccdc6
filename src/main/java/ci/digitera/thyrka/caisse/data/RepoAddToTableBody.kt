/*
 * Adds cart lines to a table's order. It reuses the table's orderId or opens a new order, posts
 * the lines, attempts a kitchen send without propagating failure, then returns the order reloaded
 * through order().
 */
package ci.digitera.thyrka.caisse.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Ajoute un lot à la table : crée l'addition si besoin, ajoute puis envoie en cuisine. */
internal suspend fun Repo.addToTableBody(table: Repo.TableInfo, guests: Int?, lines: List<CartLine>): Repo.OrderInfo {
    val orderId = table.orderId ?: run {
        val open = JSONObject()
            .put("tableId", table.id)
            .put("idempotencyKey", "tab-open-${UUID.randomUUID()}")
        if (guests != null) open.put("guests", guests)
        try {
            JSONObject(manage("POST", "/api/v1/orders", open)).getString("id")
        } catch (e: ApiException) {
            // Only a 409 is recovered. The tables are reloaded, and if this table still has no
            // orderId the original exception is rethrown.
            if (e.status != 409) throw e
            // Conflit : une addition est déjà ouverte sur cette table, on la reprend.
            tables().firstOrNull { it.id == table.id }?.orderId ?: throw e
        }
    }
    val items = JSONArray()
    lines.forEach {
        items.put(
            JSONObject()
                .put("productId", it.product.id)
                .put("quantity", it.quantity)
                .apply { if (it.choices.isNotEmpty()) put("choices", JSONArray(it.choices.map { c -> c.id })) }
        )
    }
    manage(
        "POST",
        "/api/v1/orders/$orderId/items",
        JSONObject().put("idempotencyKey", "tab-lot-${UUID.randomUUID()}").put("items", items)
    )
    // Un échec de l'envoi cuisine n'est pas propagé.
    runCatching { manage("POST", "/api/v1/orders/$orderId/send", JSONObject()) }
    // The order is reloaded after the send attempt, whether or not that send succeeded.
    return order(orderId)
}
