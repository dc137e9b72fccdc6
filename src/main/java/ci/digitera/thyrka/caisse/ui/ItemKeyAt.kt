/*
 * Turns a per-table key function into an index-based one by looking up the table at that position
 * in items.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

private class ItemKeyAt(private val key: (Repo.TableInfo) -> Any, private val items: List<Repo.TableInfo>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
