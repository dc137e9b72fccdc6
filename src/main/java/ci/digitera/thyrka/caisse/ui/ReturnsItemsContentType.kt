/*
 * Turns a per-item content type function into a lookup by index into items.
 */
package ci.digitera.thyrka.caisse.ui

internal fun <T> ReturnsItemsContentType(contentType: (T) -> Any?, items: List<T>) = { i: Int -> contentType(items[i]) }
