/*
 * Maps an index to the key of items[index]; out-of-range indexes throw.
 */
package ci.digitera.thyrka.caisse.ui

class KeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
