/*
 * Maps payment method codes to French display labels, falling back to the raw code.
 */
package ci.digitera.thyrka.caisse.data

object Methods {
    val labels = mapOf(
        "cash" to "Espèces",
        "mobile_money" to "Mobile Money",
        "card" to "Carte",
        "other" to "Autre",
    )
    fun label(m: String) = labels[m] ?: m
}
