/*
 * Four immutable data classes nest in an empty class, so each gets Kotlin's value equality, copy
 * and destructuring but no behavior.
 */
package ci.digitera.thyrka.caisse.data

// Nested data holders for suppliers, table information, team users and work summaries.
class Repo {

    /**
     * orderId, orderNumber, waiter and reservation may be null, but orderVersion, total, paid,
     * items and ready always need values, even without an order.
     */
    data class TableInfo(
        val id: String, val area: String, val name: String, val capacity: Int,
        val status: String, val orderId: String?, val orderNumber: String?, val orderVersion: Long, val total: Double, val paid: Double, val items: Int, val ready: Int, val waiter: String?, val reservation: String?
    )

    data class Supplier(
        val id: String, val name: String, val contact: String?, val phone: String?,
        val email: String?, val notes: String?, val active: Boolean, val version: Long, val openOrders: Int
    )

    /**
     * Only approval may be null.
     */
    data class TeamUser(
        val id: String, val username: String, val name: String, val roleCode: String,
        val roleName: String, val status: String, val self: Boolean, val editable: Boolean, val hasPin: Boolean, val approval: String?
    )

    data class WorkSummary(
        val name: String, val days: Int, val shifts: Int, val hours: Double, val open: Int
    )

}
