/*
 * Looks up the item at an index and applies contentType to it; indices must lie within items.
 */
package ci.digitera.thyrka.caisse.ui

class ClosingsPageContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
