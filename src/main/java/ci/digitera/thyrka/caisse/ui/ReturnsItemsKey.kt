/*
 * Turns a per-item key function into a lookup by index into items.
 */
package ci.digitera.thyrka.caisse.ui

internal fun <T> ReturnsItemsKey(key: (T) -> Any?, items: List<T>) = { i: Int -> key(items[i]) }
