/*
 * Builds an index-based grid item body that draws the table at that position as a TableTile.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

private fun tableItemContent(items: List<Repo.TableInfo>, vm: CaisseVm, openState: MutableState<Repo.TableInfo?>): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val t = items[index]
    TableTile(t, { vm.touch(); openState.value = t })
}
