/*
 * Groups the data shapes used at the till: purchase orders and their lines, QR items and
 * promotions, all declared as nested data classes of Repo, which keeps a CoroutineScope passed in
 * at construction.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class Repo(private val scope: CoroutineScope) {
    // ---------- Purchases (bons d'achat) ----------
    data class PurchaseLine(val productId: String, val name: String, val unit: String,
                            val quantity: Double, val received: Double, val unitCost: Double)

    /**
     * The total and lineCount fields are stored apart from lines, so nothing here keeps them in
     * step with that list. The last four fields have defaults, so callers may omit them.
     */
    data class PurchaseOrder(
        val id: String, val number: String, val supplier: String,
        val status: String,
        val expectedOn: Long?, val total: Double, val lineCount: Int,
        val lines: List<PurchaseLine>,
        val supplierId: String = "", val version: Long = 0, val notes: String? = null,
        val createdAt: Long? = null
    )

    // ---------- QR ----------
    data class QrItem(val productId: String, val name: String, val quantity: Double, val price: Double)

    // ---------- Promotions ----------
    data class Promotion(
        val id: String, val name: String, val kind: String,
        val value: Double, val scope: String, val categoryName: String?,
        val active: Boolean, val activeNow: Boolean,
        val days: List<Int>, val start: String?, val end: String?,
        val raw: JSONObject,
    )
}
