/*
 * Nested inside Repo are data classes for shift clock-in records, business signup details, stock
 * rows with alert levels, stock movements and stock transfers. Repo shows no methods, so these
 * types are plain value holders that compare and copy by their fields.
 */
package ci.digitera.thyrka.caisse.data

class Repo {

    /** One clock‑in entry. */
    data class Shift(val id: String, val name: String, val inAt: Long, val outAt: Long?, val hours: Double, val corrected: Boolean)

    /**
     * Every field a new business signup carries, including the password and PIN, is a plain
     * string; only referralCode may be null.
     */
    data class Signup(
        val businessName: String,
        val businessType: String,
        val phone: String,
        val ownerName: String,
        val username: String,
        val password: String,
        val pin: String,
        val referralCode: String?,
    )

    /** One stock row with its alert level. */
    data class StockItem(
        val productId: String,
        val name: String,
        val category: String?,
        val unit: String,
        val quantity: Double,
        val threshold: Double?,
        val lastCost: Double?,
        val value: Double,
        val level: String,
        val ingredient: Boolean,
    )

    /** One stock movement line. */
    data class StockMove(val type: String, val quantity: Double, val reason: String?, val at: Long, val by: String?)

    /** One stock transfer; [out] marks an outgoing one. */
    data class StockTransfer(
        val at: Long,
        val out: Boolean,
        val other: String,
        val lines: String,
        val reason: String?,
        val by: String?,
    )

}
