/*
 * Holds one cart line and derives its unit price, total and label from the product, chosen options
 * and quantity on every read.
 */
package ci.digitera.thyrka.caisse.data

/** Ligne du panier. */
data class CartLine(
    val uid: Long,
    val product: Product,
    val quantity: Double,
    val choices: List<OptChoice> = emptyList(),
) {
    val unitPrice: Double get() = product.unitPrice + choices.sumOf { it.price }
    /**
     * Money.round applies to the line total only, so unitPrice itself stays unrounded.
     */
    val total: Double get() = Money.round(unitPrice * quantity)
    val label: String get() = if (choices.isEmpty()) product.name else "${product.name} (${choices.joinToString(", ") { it.name }})"
}
