/*
 * Renders one column of an order board: a title, then only the orders whose ready flag equals this
 * instance's ready flag, in a lazy scrolling list. The same flag picks the title colour, so
 * instances built with true and false split one order list without overlap. Row content comes from
 * clientBoardItem, which is handed the remaining constructor values unchanged.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ClientBoardPageContent(
    private val ready: Boolean,
    private val title: String,
    private val list: List<Repo.BoardOrder>,
    private val staff: Boolean,
    private val scope: CoroutineScope,
    private val vm: CaisseVm,
    private val reload: MutableState<Int>,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = if (ready) TealDark else Navy,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.padding(4.dp))
            // Recomputed on each recomposition; with ready = true and orders flagged true, false,
            // true, two rows remain, in their original order.
            val filtered = list.filter { ready == it.ready }
            if (filtered.isEmpty()) Text("—", color = Muted, fontSize = 22.sp)
            // Liste scrollable quand ça dépasse.
            LazyColumn {
                items(
                    count = filtered.size,
                    key = { filtered[it].orderId },
                    itemContent = clientBoardItem(filtered, ready, staff, scope, vm, reload, error),
                )
            }
        }
    }
}

/**
 * Une ligne de la colonne : le libellé en grand, le numéro quand il diffère, et pour un équipier
 * le bouton « Servi » sur les commandes prêtes, qui recharge le tableau une fois la remise faite.
 */
private fun clientBoardItem(
    list: List<Repo.BoardOrder>,
    ready: Boolean,
    staff: Boolean,
    scope: CoroutineScope,
    vm: CaisseVm,
    reload: MutableState<Int>,
    error: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val o = list[index]
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                o.label, color = Navy, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (o.label != o.number) Text(o.number, color = Muted)
        }
        if (ready && staff) {
            TextButton(onClick = {
                scope.launch {
                    try {
                        vm.repo.serveAll(o.orderId)
                        reload.value++
                    } catch (e: Exception) {
                        error.value = e.message
                    }
                }
            }) { Text("Servi") }
        }
    }
    HorizontalDivider(color = Line)
}
