/*
 * Adapts an item key function to index lookups; an out-of-range index throws.
 */
package ci.digitera.thyrka.caisse.ui

class ClosingsPageKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
