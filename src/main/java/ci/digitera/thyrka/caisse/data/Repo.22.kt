/*
 * Nested immutable value types for reservations, roles and server sales; SaleInfo bundles one
 * ServerSale with its item lines and payments, and lines defaults to an empty list when omitted.
 */
package ci.digitera.thyrka.caisse.data

class Repo {
    /**
     * Phone, table, note and order link may be null; version travels with the other fields on
     * every copy.
     */
    data class Reservation(
        val id: String, val name: String, val phone: String?, val party: Int,
        val at: Long, val duration: Int, val tableId: String?, val tableName: String?,
        val status: String, val note: String?, val orderId: String?, val version: Long,
    )

    data class Role(val code: String, val name: String)

    /**
     * Quantities are Doubles, so refunded may hold fractional amounts.
     */
    data class SaleItemInfo(val id: String, val name: String, val quantity: Double,
        val refunded: Double, val unitPrice: Double, val total: Double)
    data class ServerSale(val id: String, val number: String?, val at: Long, val total: Double,
        val paid: Double, val refunded: Double, val status: String, val paymentStatus: String,
        val cashier: String?, val customer: String?,
        /** Montant en attente d'encaissement. */
        val pending: Double = 0.0)
    data class SaleInfo(val sale: ServerSale, val items: List<SaleItemInfo>,
        /** Paiements (code méthode, montant). */
        val payments: List<Pair<String, Double>>,
        /** Lignes de paiement détaillées. */
        val lines: List<PaymentLine> = emptyList())
}
