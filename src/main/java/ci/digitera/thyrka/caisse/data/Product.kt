/*
 * Describes a sellable product and derives its display family and its effective unit price.
 */
package ci.digitera.thyrka.caisse.data

data class Product(
    val id: String,
    val name: String,
    val price: Double,
    val promoPrice: Double?,
    val promoName: String?,
    val category: String,
    val stockLevel: String,
    val soldOut: Boolean,
    val options: List<OptGroup>,
    val barcodes: List<String>,
    val station: String = "none",   // "kitchen" (cuisine) / "bar" (bar) / "none"
) {
    /**
     * Any station other than "kitchen" or "bar", including the default "none", maps to "Autres
     * produits".
     */
    val family: String get() = when (station) {
        "kitchen" -> "Cuisine"
        "bar" -> "Boissons"
        else -> "Autres produits"
    }
    /**
     * A non-null promoPrice, even 0.0, replaces price.
     */
    val unitPrice: Double get() = promoPrice ?: price
}
