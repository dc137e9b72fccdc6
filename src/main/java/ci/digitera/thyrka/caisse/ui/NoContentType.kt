/*
 * Function object returning null for any item, so lazy list items get no content type.
 */
package ci.digitera.thyrka.caisse.ui

/** Default content type for lazy list items: none. */
object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
