/*
 * Reads and updates purchase orders, suppliers and establishments through the inventory API. Each
 * suspend method switches to the IO dispatcher and calls manage with an HTTP method, a path and
 * sometimes a JSON body. Returned JSON text becomes model objects, and order reads all go through
 * parsePurchase. Receiving and saving hand this repository to separate body helpers.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Repo(private val scope: CoroutineScope) {
    /**
     * Missing optional fields fall back to defaults. A missing order id or line productId makes
     * getString throw, which aborts the whole list parse.
     */
    internal fun parsePurchase(o: JSONObject): PurchaseOrder {
        val la = o.optJSONArray("lines") ?: JSONArray()
        val lines = (0 until la.length()).map { la.getJSONObject(it) }.map { l ->
            PurchaseLine(
                l.getString("productId"), l.str("name") ?: "?", l.str("unit") ?: "unit",
                l.optDouble("quantity", 0.0), l.optDouble("receivedQuantity", 0.0),
                l.optDouble("unitCost", 0.0),
            )
        }
        // lineCount prefers the server value, so with no lineCount and three parsed lines it
        // becomes 3. A missing status becomes draft, so such an order passes the open-order filter
        // in purchaseOrders. An absent version reads as 0.
        return PurchaseOrder(
            id = o.getString("id"), number = o.str("number") ?: "",
            supplierName = o.str("supplierName") ?: "", status = o.str("status") ?: "draft",
            expectedOn = Dates.parse(o.str("expectedOn")),
            total = o.optDouble("total", 0.0), lineCount = o.optInt("lineCount", lines.size),
            lines = lines,
            supplierId = o.str("supplierId") ?: "",
            version = o.optLong("version"),
            notes = o.str("notes"),
            createdAt = Dates.parse(o.str("createdAt")),
        )
    }

    /** Commandes actionnables (ouvertes) : brouillon, envoyée ou partiellement reçue. */
    suspend fun purchaseOrders(): List<PurchaseOrder> = withContext(Dispatchers.IO) {
        // This uses the same endpoint as allPurchaseOrders. Filtering happens here after every
        // order is parsed, so closed orders are still downloaded.
        val arr = JSONArray(manage("GET", "/api/v1/inventory/purchase-orders"))
        (0 until arr.length()).map { parsePurchase(arr.getJSONObject(it)) }
            .filter { it.status in setOf("draft", "sent", "partially_received") }
    }

    suspend fun purchaseOrder(id: String): PurchaseOrder = withContext(Dispatchers.IO) {
        parsePurchase(JSONObject(manage("GET", "/api/v1/inventory/purchase-orders/$id")))
    }

    /**
     * Runs receiveBody on the IO dispatcher, passing it this repository along with the order id,
     * line pairs and key.
     */
    suspend fun receive(orderId: String, lines: List<Pair<String, Double>>, key: String): PurchaseOrder =
        withContext(Dispatchers.IO) { receiveBody(lines, this@Repo, orderId, key) }

    suspend fun allPurchaseOrders(): List<PurchaseOrder> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/inventory/purchase-orders"))
        (0 until arr.length()).map { parsePurchase(arr.getJSONObject(it)) }
    }

    /**
     * A missing isActive counts as active, and a missing openOrders reads as 0.
     */
    suspend fun suppliers(): List<Supplier> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/inventory/suppliers"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            Supplier(o.getString("id"), o.str("name") ?: "?", o.str("contactName"), o.str("phone"),
                o.str("email"), o.str("notes"), o.optBoolean("isActive", true), o.optLong("version"),
                o.optInt("openOrders"))
        }
    }

    suspend fun saveSupplier(
        id: String?, name: String, contact: String?, phone: String?, email: String?,
        notes: String?, active: Boolean, version: Long?,
    ) {
        withContext(Dispatchers.IO) { saveSupplierBody(name, contact, phone, email, notes, active, version, id, this@Repo) }
    }

    suspend fun savePurchaseOrder(
        id: String?, supplierId: String, expectedOn: String?, notes: String?,
        lines: List<DraftLine>, version: Long?, send: Boolean,
    ): PurchaseOrder = withContext(Dispatchers.IO) {
        savePurchaseOrderBody(supplierId, expectedOn, notes, version, this@Repo, id, send, lines)
    }

    suspend fun cancelPurchaseOrder(po: PurchaseOrder) {
        withContext(Dispatchers.IO) {
            // Sends the order's version as expectedVersion and discards the response. An order
            // parsed without a version sends 0.
            manage("POST", "/api/v1/inventory/purchase-orders/${po.id}/cancel",
                JSONObject().put("expectedVersion", po.version))
        }
    }
    suspend fun otherEstablishments(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/inventory/establishments"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { Pair(it.getString("id"), it.str("name") ?: "?") }
    }
}
