/*
 * Turns a per-item key function into a lookup by index over items.
 */
package ci.digitera.thyrka.caisse.ui

/** Clé de l'élément à l'index donné. */
class SalesItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws.
        return key(items[index])
    }
}
