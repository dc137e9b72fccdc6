/*
 * Turns a per-table span function into an index-based one that takes the span scope and a position
 * in items.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import ci.digitera.thyrka.caisse.data.Repo

private class ItemSpanAt(private val span: (LazyGridItemSpanScope, Repo.TableInfo) -> GridItemSpan, private val items: List<Repo.TableInfo>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws IndexOutOfBoundsException before span is called.
        return span(scope, items[index])
    }
}
