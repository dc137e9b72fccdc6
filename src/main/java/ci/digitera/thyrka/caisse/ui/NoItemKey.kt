/*
 * Key function that ignores its item and always yields null.
 */
package ci.digitera.thyrka.caisse.ui

object NoItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Nothing? = null
}
