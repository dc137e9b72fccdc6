/*
 * Content-type lambda that ignores its item and always returns null.
 */
package ci.digitera.thyrka.caisse.ui

object ClosingsPageNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
