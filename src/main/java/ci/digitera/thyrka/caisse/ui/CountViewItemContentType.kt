/*
 * Turns a per-item content-type function into an index-based one by applying it to items[i];
 * unlike the key adapter, the result may be null.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

class CountViewItemContentType(
  private val contentType: (Repo.StockItem) -> Any?,
  private val items: List<Repo.StockItem>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
