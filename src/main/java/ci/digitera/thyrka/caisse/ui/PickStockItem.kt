/*
 * Captures one stock item, so that a call with no arguments forwards exactly that item to onPick.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

/** Transmet l'article de stock choisi à [onPick]. */
private class PickStockItem(
  private val onPick: (Repo.StockItem) -> Unit,
  private val item: Repo.StockItem,
) : Function0<Unit> {
  override fun invoke() = onPick(item)
}
