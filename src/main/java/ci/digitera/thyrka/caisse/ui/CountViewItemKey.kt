/*
 * Turns a per-item key function into an index-based one by applying it to items[i].
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

class CountViewItemKey(
  private val key: (Repo.StockItem) -> Any,
  private val items: List<Repo.StockItem>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? = key(items[i])
}
