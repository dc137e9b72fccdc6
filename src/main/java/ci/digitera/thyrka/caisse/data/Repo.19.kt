/*
 * Value types nested in a repository built on a database and a session store; they hold data only,
 * with no logic.
 */
package ci.digitera.thyrka.caisse.data

// Nested data holders of Repo for orders, order lines, payment lines, points, price changes and print jobs.
class Repo(private val db: AppDatabase, private val session: SessionStore) {

    /**
     * Total, paid and remaining are separate stored fields, and nothing here keeps them
     * consistent.
     */
    data class OrderInfo(
        val id: String, val number: String, val tableName: String?, val status: String, val version: Long,
        val total: Double, val paid: Double, val remaining: Double, val waiter: String?,
        val lines: List<OrderLine>,
    )

    /**
     * Each line carries its own paid flag.
     */
    data class OrderLine(
        val id: String, val productId: String?, val name: String, val quantity: Double, val unitPrice: Double,
        val total: Double, val status: String, val notes: String?, val paid: Boolean,
    )

    data class PaymentLine(val id: String, val method: String, val amount: Double, val status: String, val reference: String?)

    /**
     * old may be null, while new may not.
     */
    data class PriceChange(val at: Long, val by: String?, val old: Double?, val new: Double)
    data class PrintJob(val id: String, val type: String, val number: String?, val printer: String?,
        val error: String?, val at: Long)

    /**
     * count is a whole number; amount and quantity are doubles.
     */
    data class Point(val label: String, val count: Int, val amount: Double, val quantity: Double)
}
