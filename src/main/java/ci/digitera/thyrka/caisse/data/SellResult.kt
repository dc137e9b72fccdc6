/*
 * Models a checkout outcome as a sealed type, so callers handle both success and refusal.
 */
package ci.digitera.thyrka.caisse.data

/** Résultat d'un encaissement. */
sealed class SellResult {
    /**
     * Holds the recorded sale when checkout succeeds.
     */
    data class Done(val sale: LocalSale) : SellResult()
    /** [pricesUpdated] : indique que les prix ont été mis à jour. */
    data class Refused(val message: String, val pricesUpdated: Boolean = false) : SellResult()
}
