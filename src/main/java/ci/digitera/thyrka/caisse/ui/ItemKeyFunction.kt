/*
 * Adapts an item key function into a lookup by index into the given list.
 */
package ci.digitera.thyrka.caisse.ui

class ItemKeyFunction<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
