/*
 * Defines nested immutable record types under Repo that have no behaviour of their own; as data
 * classes, they compare and copy by their constructor values.
 */
package ci.digitera.thyrka.caisse.data

/**
 * Repo holds no state or methods here and only groups the nested types.
 */
class Repo {

    // Nested data holders for deliveries, draft lines, kitchen items and loyalty rules.
    data class Delivery(val orderId: String, val number: String, val customer: String, val phone: String, val address: String,
                        val landmark: String?, val fee: Double, val driverId: String?, val driver: String?, val status: String,
                        val note: String?, val createdAt: Long, val total: Double, val remaining: Double, val items: Int,
                        val ready: Int, val preparing: Int, val version: Long)

    data class DraftLine(val productId: String, val name: String, val unit: String, val quantity: Double, val unitCost: Double)
    /**
     * Waiter, notes and addedBy are nullable and may be absent, while acked and counter are plain
     * flags.
     */
    data class KitchenItem(val id: String, val orderId: String, val orderNumber: String, val label: String, val waiter: String?,
                           val product: String, val quantity: Double, val notes: String?, val status: String, val sentAt: Long,
                           val addedBy: String?, val station: String, val acked: Boolean, val counter: Boolean)
    /**
     * Nothing here checks ranges, so minRedeem and pointValue keep whatever values are passed in.
     */
    data class LoyaltyRules(val enabled: Boolean, val pointValue: Double, val minRedeem: Int)
}
