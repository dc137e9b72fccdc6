/*
 * A stateless function object that ignores its argument and always returns null.
 */
package ci.digitera.thyrka.caisse.ui

/** Valeur par défaut : aucun type de contenu pour l'élément. */
object CountViewItemsContentTypeDefault : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
