/*
 * Holds three read-only value types for the till: a QR order with its lines and optional customer,
 * table and payment details, a sales report for a period with totals and breakdowns, and a recipe
 * line tying an ingredient to a quantity.
 */
package ci.digitera.thyrka.caisse.data

/**
 * The nested data classes are not inner, so they can be built without a Repo instance, and each
 * gets generated equals, hashCode, copy and toString.
 */
class Repo {

    /** Commande QR. */
    data class QrOrder(
        val id: String,
        val mode: String,
        val table: String?,
        val total: Double,
        val items: List<QrItem>,
        val name: String?,
        val phone: String?,
        val guests: Int,
        val startsAt: String?,
        val paidRef: String?,
        val note: String?
    )

    /** Rapport des ventes sur une période. */
    data class Report(
        val from: String, val to: String,
        val salesCount: Int, val gross: Double, val refunded: Double, val net: Double, val average: Double,
        val items: Double, val voidedCount: Int, val voidedTotal: Double,
        val creditGranted: Double, val discounts: Double, val tax: Double, val previousGross: Double,
        val byHour: List<Point>, val byDay: List<Point>, val top: List<Point>, val byCategory: List<Point>,
        val byCashier: List<Point>, val payments: List<Point>
    )

    /** Une ligne de recette : un ingrédient et sa quantité. */
    data class RecipeLine(val ingredientId: String, val name: String, val unit: String, val quantity: Double)
}
