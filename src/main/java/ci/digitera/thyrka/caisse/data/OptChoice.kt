/*
 * Describes one option choice with its own id, display name and price.
 */
package ci.digitera.thyrka.caisse.data

data class OptChoice(val id: String, val name: String, val price: Double)
