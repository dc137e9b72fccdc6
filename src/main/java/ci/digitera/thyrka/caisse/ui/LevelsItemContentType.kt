/*
 * Maps a list index to a content type by passing the item at that index to contentType.
 */
package ci.digitera.thyrka.caisse.ui

class LevelsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
