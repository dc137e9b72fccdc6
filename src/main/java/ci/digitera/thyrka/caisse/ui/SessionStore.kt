/*
 * Describes who stands behind the order-tracking screen.
 */
package ci.digitera.thyrka.caisse.ui

/** La session de l'écran de suivi des commandes. */
object SessionStore {
    /** [staff] : un équipier est derrière l'écran, il peut remettre les commandes prêtes. */
    data class Session(val staff: Boolean)
}
