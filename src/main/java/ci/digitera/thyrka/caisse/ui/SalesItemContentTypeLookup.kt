/*
 * Turns a per-item content type function into a lookup by index over items.
 */
package ci.digitera.thyrka.caisse.ui

/** Type de contenu de l'élément à l'index donné. */
class SalesItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items.
        return contentType(items[index])
    }
}
