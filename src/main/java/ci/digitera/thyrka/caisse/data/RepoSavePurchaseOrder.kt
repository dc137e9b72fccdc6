/*
 * Saves a purchase order by POST or PUT and parses the server's reply. When send is true, it makes
 * a second request to send that order. The send request takes its id and version from the parsed
 * save reply, so it can only run after the save. Each draft line is sent as product, quantity and
 * unit cost.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun Repo.savePurchaseOrder(
    supplierId: String,
    expectedOn: String?,
    notes: String?,
    version: Long?,
    id: String?,
    send: Boolean,
    lines: List<Repo.DraftLine>,
): Repo.PurchaseOrder {
    val body = JSONObject()
        .put("supplierId", supplierId)
        .put("expectedOn", expectedOn ?: JSONObject.NULL)
        .put("notes", notes?.trim()?.ifBlank { null } ?: JSONObject.NULL)
        .put("expectedVersion", version ?: JSONObject.NULL)
        .put(
            "lines",
            JSONArray().also { array ->
                lines.forEach { line ->
                    array.put(
                        JSONObject()
                            .put("productId", line.productId)
                            .put("quantity", line.quantity)
                            .put("unitCost", line.unitCost),
                    )
                }
            },
        )
    val saved = parsePurchase(
        JSONObject(
            if (id == null) {
                manage("POST", "/api/v1/inventory/purchase-orders", body)
            } else {
                manage("PUT", "/api/v1/inventory/purchase-orders/$id", body)
            },
        ),
    )
    // Without send, the saved order is returned as it came back from the server.
    if (!send) return saved
    // expectedVersion comes from the save reply, not from the caller's version argument. If this
    // request throws, the order stays saved but unsent.
    return parsePurchase(
        JSONObject(
            manage(
                "POST",
                "/api/v1/inventory/purchase-orders/${saved.id}/send",
                JSONObject().put("expectedVersion", saved.version),
            ),
        ),
    )
}
