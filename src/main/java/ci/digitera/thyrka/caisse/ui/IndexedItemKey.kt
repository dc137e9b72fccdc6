/*
 * Turns a per-item key function into one indexed over items.
 */
package ci.digitera.thyrka.caisse.ui

/** Clé d'un élément de liste, calculée à partir de son index. */
class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
