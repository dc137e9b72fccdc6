/*
 * Records one open session: who opened it, when, and its opening float.
 */
package ci.digitera.thyrka.caisse.data

data class OpenSession(
    val id: String,
    val openedBy: String,
    val openedAt: Long,
    val openingFloat: Double,
)
