/*
 * Renders one column of an order board: a title, then only the orders whose ready flag equals this
 * instance's ready flag, in a lazy scrolling list. The same flag picks the title colour, so
 * instances built with true and false split one order list without overlap. Row content comes from
 * clientBoardItem, which is handed the remaining constructor values unchanged.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Repo

import kotlinx.coroutines.CoroutineScope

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
