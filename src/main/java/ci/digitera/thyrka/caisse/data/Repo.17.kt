/*
 * Groups immutable data classes for coupons, customers and a customer's sales history, with no
 * state or behaviour of their own. CustomerDetail bundles one Customer with its CustomerSale list
 * and settlements stored as unnamed triples.
 */
package ci.digitera.thyrka.caisse.data

class Repo {

    // ---------- Modèles ----------

    data class Coupon(
        val id: String,
        val code: String,
        val description: String?,
        val kind: String,
        val value: Double,
        val minAmount: Double,
        val maxUses: Int?,
        val uses: Int,
        val validFrom: String?,
        val validTo: String?,
        val all: Boolean,
        val active: Boolean,
        val version: Long,
    )

    /** Informations d'un coupon : code, remise et description. */
    data class CouponInfo(
        val code: String,
        val discount: Double,
        val description: String?,
    )

    /**
     * Only creditLimit, phone, email, notes and lastVisit may be null; debt, counts, totals and
     * points are always set, and data-class equality compares every field, version included.
     */
    data class Customer(
        val id: String,
        val name: String,
        val phone: String?,
        val email: String?,
        val notes: String?,
        val creditLimit: Double?,
        val debt: Double,
        val salesCount: Int,
        val totalSpent: Double,
        val lastVisit: Long?,
        val points: Int,
        val marketing: Boolean,
        val active: Boolean,
        val version: Long,
    )

    /** Historique d'un client : achats et règlements. */
    data class CustomerDetail(
        val customer: Customer,
        val sales: List<CustomerSale>,
        val settlements: List<Triple<String, Double, Long>>,
    )

    /**
     * paymentStatus is a free String, so the compiler checks no set of allowed values.
     */
    data class CustomerSale(
        val id: String,
        val number: String?,
        val at: Long,
        val total: Double,
        val due: Double,
        val paymentStatus: String,
    )

}
