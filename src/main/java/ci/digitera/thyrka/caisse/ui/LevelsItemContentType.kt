/*
 * Maps a list index to a content type by passing the item at that index to contentType.
 */
package ci.digitera.thyrka.caisse.ui

import kotlin.jvm.internal.Lambda

class LevelsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
