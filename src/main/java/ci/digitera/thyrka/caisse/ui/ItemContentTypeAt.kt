/*
 * Turns a per-table content-type function into an index-based one that reads the table at that
 * position in items.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

private class ItemContentTypeAt(private val contentType: (Repo.TableInfo) -> Any?, private val items: List<Repo.TableInfo>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
