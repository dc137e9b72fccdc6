/*
 * A single shared function object that ignores its argument and returns null.
 */
package ci.digitera.thyrka.caisse.ui

/** Type de contenu par défaut d'un élément de liste : toujours null. */
object NullItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
