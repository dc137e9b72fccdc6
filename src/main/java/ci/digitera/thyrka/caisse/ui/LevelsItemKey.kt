/*
 * Maps a list index to a key by reading the item at that index and passing it to the key function.
 */
package ci.digitera.thyrka.caisse.ui

// ---------------------------------------------------------------------------------------------
// Liste de stocks
// ---------------------------------------------------------------------------------------------

class LevelsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws, because items[index] is read without a bounds check.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
