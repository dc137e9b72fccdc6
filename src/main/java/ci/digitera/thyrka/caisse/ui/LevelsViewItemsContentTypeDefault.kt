/*
 * Ignores its argument and always returns null, whatever the item.
 */
package ci.digitera.thyrka.caisse.ui

/** Valeur par défaut : aucun type de contenu pour l'élément. */
object LevelsViewItemsContentTypeDefault : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
