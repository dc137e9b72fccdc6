/*
 * A single shared function object that ignores its argument and returns null.
 */
package ci.digitera.thyrka.caisse.ui

import kotlin.jvm.internal.Lambda

/** Type de contenu par défaut d'un élément de liste : toujours null. */
object NullItemContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
