/*
 * Maps an index to the content type of items[index]; out-of-range indexes throw.
 */
package ci.digitera.thyrka.caisse.ui

class ContentTypeAtIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
