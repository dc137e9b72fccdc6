/*
 * Turns a per-item content-type function into one that takes an index into items.
 */
package ci.digitera.thyrka.caisse.ui

/** Type de contenu d'un élément de liste, calculé à partir de son index. */
class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must be within items' bounds.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
