/*
 * Shows a scrollable list of tables, grouped by area, for moving an order to another table, and
 * starts the move when a row is tapped. The caller owns all the state: tables is null while
 * loading, busy blocks further taps, and error holds a failure message. A tap sets busy, clears
 * error, calls vm.touch, then launches vm.transferOrder in the given scope and passes its result
 * to onDone. On an exception it shows the message and sets busy back to false, but on success busy
 * stays true here.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import kotlinx.coroutines.launch

/**
 * Holds the caller's state holders and callbacks so that the instance can be called like a
 * composable through invoke.
 */
class TransferTableList(tables: MutableState<List<Repo.TableInfo>?>, error: MutableState<String?>, vm: CaisseVm, scope: CoroutineScope, onDone: (String?) -> Unit, order: Repo.OrderInfo, busy: MutableState<Boolean>) {
    private val tables: MutableState<List<Repo.TableInfo>?> = tables
    private val error: MutableState<String?> = error
    private val vm: CaisseVm = vm
    private val scope: CoroutineScope = scope
    private val onDone: (String?) -> Unit = onDone
    private val order: Repo.OrderInfo = order
    private val busy: MutableState<Boolean> = busy

    @Composable
    operator fun invoke() {
        Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState())) {
            Text(
                text = "Table libre : transfert. Table occupée : les deux commandes sont fusionnées.",
                color = muted,
                fontSize = 13.sp
            )
            // Reading value during composition makes this Column recompose when the list is loaded
            // or replaced.
            val tables = this@TransferTableList.tables.value
            // The spinner shows only while nothing is loaded and no error is set. A failed load
            // with tables still null shows just the error text below.
            if (tables == null && error.value == null) CircularProgressIndicator(color = teal)
            // groupBy keeps areas, and the tables within each area, in the order they first appear
            // in the list. An empty list renders no headers and no rows.
            tables?.groupBy { it.area }?.forEach { (area, areaTables) ->
                Text(
                    area,
                    color = tealDark,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 10.dp, bottom = 4.dp)
                )
                areaTables.forEach { table ->
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !busy.value) {
                            // Transfers to a free table, merges with the order of an occupied one
                            busy.value = true
                            // Clearing first means a message left by an earlier failed attempt is
                            // not shown while this new attempt runs.
                            error.value = null
                            vm.touch()
                            scope.launch {
                                try {
                                    onDone(vm.repo.transferOrder(order, table.id))
                                } catch (e: Exception) {
                                    error.value = e.message
                                    // Re-enables every row so the user can pick another table
                                    // after a failure.
                                    busy.value = false
                                }
                            }
                        }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Table ${table.name}",
                            color = navy,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        // A null orderId means the table is free. Any other value means its order
                        // will be merged.
                        Text(
                            if (table.orderId == null) "Libre" else "Occupée · fusion",
                            color = if (table.orderId == null) tealDark else amber,
                            fontSize = 13.sp
                        )
                    }
                    HorizontalDivider(color = line)
                }
            }
            // Placed after the list, so errors from loading and from transferring both show at the
            // bottom.
            error.value?.let {
                Text(
                    it,
                    color = danger,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    }

}
