package ci.digitera.thyrka.caisse.data

import kotlin.math.max

data class Payment(
    val method: String,
    val amount: Double,
    val tendered: Double? = null,   // cash : montant remis par le client (rendu = tendered − amount)
    val reference: String? = null,
) {
    val change: Double get() =
        if (method == "cash" && tendered != null) Money.round(max(0.0, tendered - amount)) else 0.0
}
