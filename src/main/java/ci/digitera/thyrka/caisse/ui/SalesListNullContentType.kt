/*
 * Ignores its argument and returns null for every item.
 */
package ci.digitera.thyrka.caisse.ui

/** Type de contenu par défaut des éléments de la liste. */
object SalesListNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
