/*
 * Key function that ignores its item and always returns null.
 */
package ci.digitera.thyrka.caisse.ui

@Suppress("UNUSED_PARAMETER")
object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
