/*
 * Turns a QR order into records in the business tool through manage calls. Reservations are posted
 * to the reservations endpoint. Any other mode goes through these steps in order: prices are
 * checked against the cached product snapshot, an order is opened, items are added, the returned
 * total is checked, and a kitchen send is attempted. The QR request is accepted only at the end,
 * so any exception thrown by a check or a call stops before that acceptance.
 */
package ci.digitera.thyrka.caisse.data

import java.io.IOException
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** Accepter depuis la caisse : créer le service dans l'outil métier, puis fermer le QR. */
internal fun Repo.acceptQrBody(order: Repo.QrOrder, tableId: String?) {
    if (order.mode == "reservation") {
        // The reservation is posted before the QR request is accepted, so if manage throws here
        // the acceptance is skipped.
        manage(
            "POST",
            "/api/v1/reservations",
            JSONObject()
                .put("requestId", order.id)
                .put("name", order.name ?: "Client")
                .put("phone", order.phone ?: JSONObject.NULL)
                .put("partySize", order.guests)
                .put("startsAt", order.startsAt ?: JSONObject.NULL)
                .put("tableId", tableId ?: JSONObject.NULL)
        )
        manage("POST", "/api/v1/menu-orders/${order.id}/accept", JSONObject())
        return
    }
    // Contrôle prix client : s'il diffère, on préfère arrêter avant d'envoyer une fausse addition.
    val current = _snapshot.value?.products?.associateBy { it.id }.orEmpty()
    order.items.forEach { item ->
        val price = current[item.productId]
        // An item passes if either price or unitPrice is within 0.01 of its QR price. For example,
        // with price 1000 and unitPrice 900, an item at 900.005 passes and one at 950 throws. An
        // unknown productId also throws.
        if (price == null || (abs(price.price - item.price) >= 0.01 && abs(price.unitPrice - item.price) >= 0.01)) {
            throw IOException(
                "Un prix ou un produit diffère de la caisse. Vérifiez avec le client avant de saisir la commande sur place."
            )
        }
    }
    // The same key, derived from the QR id, is sent to both the open and add calls.
    val key = "qr:${order.id}"
    val takeaway = order.mode == "pickup"
    // Pickup becomes takeaway with no table and a note carrying name and phone. Any other mode
    // becomes dine_in on the given table, or on none if tableId is null.
    val openBody = JSONObject()
        .put("tableId", if (takeaway || tableId == null) JSONObject.NULL else tableId)
        .put("idempotencyKey", key)
        .put("orderType", if (takeaway) "takeaway" else "dine_in")
        .put(
            "note",
            if (takeaway) "À emporter · ${order.name ?: ""} · ${order.phone ?: ""}" else "Commande QR ${order.id}"
        )
    val orderId = JSONObject(manage("POST", "/api/v1/orders", openBody)).getString("id")
    val lines = JSONArray()
    order.items.forEach { lines.put(JSONObject().put("productId", it.productId).put("quantity", it.quantity)) }
    val addBody = JSONObject().put("idempotencyKey", key).put("items", lines)
    val updated = JSONObject(manage("POST", "/api/v1/orders/$orderId/items", addBody))
    // If the response has no total, the QR total is used and the check always passes.
    val total = updated.optDouble("total", order.total)
    // The tolerance is 0.5: a QR total of 5000 against 5000.4 passes, while 5001 throws. The
    // opened and filled order is left in place.
    if (abs(total - order.total) > 0.5) {
        throw IOException("Le total de caisse a changé. La commande reste en brouillon : vérifiez les prix avec le client.")
    }
    // Un échec de l'envoi cuisine n'est pas propagé.
    runCatching { manage("POST", "/api/v1/orders/$orderId/send", JSONObject()) }
    manage("POST", "/api/v1/menu-orders/${order.id}/accept", JSONObject())
}
