/*
 * Groups immutable data classes for orders, cash movements, approvals and closings; Repo itself
 * has no state or methods, so callers name the types as Repo.Category and so on.
 */
package ci.digitera.thyrka.caisse.data

/**
 * Nested data types for approvals, board orders, cash movements and summaries,
 * categories, closings and counter orders.
 */
class Repo {

    data class Category(val id: String, val name: String)

    data class BoardOrder(
        val orderId: String, val number: String, val label: String, val ready: Boolean,
    )

    /**
     * Of the CounterOrder fields, only note is nullable.
     */
    data class CounterOrder(
        val id: String, val number: String, val note: String?,
        val remaining: Double, val total: Double, val createdAt: Long, val version: Long,
        val summary: String, val prepared: Int, val ready: Int,
    )

    data class CashMove(val type: String, val amount: Double, val reason: String?, val at: Long, val by: String?)
    /**
     * In CashSummary, cashSales, refunds and expected can be null, but the other totals cannot, so
     * callers must treat a missing value apart from zero.
     */
    data class CashSummary(
        val openingFloat: Double, val cashSales: Double?, val cashIn: Double, val cashOut: Double,
        val refunds: Double?, val expected: Double?, val salesCount: Int, val moves: List<CashMove>,
    )

    data class Approval(val id: String, val status: String, val by: String?, val note: String?)
    /**
     * In Closing, as in Approval and CashMove, the by field is nullable.
     */
    data class Closing(val id: String, val number: Int, val at: Long, val by: String?, val salesCount: Int, val net: Double, val openSessions: Int)

}
