/*
 * Renders one table's order screen: the server order's lines, local additions not yet sent, the
 * remaining balance, and the send, bill and pay buttons. All state arrives as MutableState holders
 * or a snapshot list shared with the caller. Composition reads them, and coroutines in
 * vm.viewModelScope write them back. Sending posts the pending lines and then replaces the order
 * with the server's reply. Billing requests the bill and reloads the order through RefreshOrder.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope

import ci.digitera.thyrka.caisse.data.CartLine
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.addToTableBody

import kotlinx.coroutines.launch

/** Contenu principal : commande de la table, concepts, envoi cuisine, addition, encaissement. */
internal class TableOrderContent(
    private val vm: CaisseVm,
    private val pending: SnapshotStateList<CartLine>,
    private val table: Repo.TableInfo,
    private val orderState: MutableState<Repo.OrderInfo?>,
    private val uidState: MutableState<Long>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val currentTableState: MutableState<Repo.TableInfo?>,
    private val payingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives the list only the leftover height, so the total and the buttons
            // stay visible below it.
            LazyColumn(Modifier.weight(1f)) {
                val o = orderState.value
                // An order that exists but has no lines shows neither this section nor the empty
                // message below, because o is not null.
                if (o != null && o.lines.isNotEmpty()) {
                    item {
                        Text("Commande en cours", fontWeight = FontWeight.ExtraBold, fontSize = 17.sp, color = Navy)
                    }
                    items(o.lines, key = { it.id }) { l ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            // The quantity is truncated, so 2.5 displays as "2x".
                            Text("${l.quantity.toInt()}x ${l.name}", Modifier.weight(1f))
                            Text(Money.fcfa(l.total), fontWeight = FontWeight.Bold)
                        }
                        HorizontalDivider(color = Border)
                    }
                    item { Spacer(Modifier.height(10.dp)) }
                }
                if (pending.isNotEmpty()) {
                    item { Text("Ajouts", fontWeight = FontWeight.Bold, color = GoldDark) }
                    // The "n" prefix keeps these keys apart from the order-line keys above, since
                    // a LazyColumn rejects duplicate keys.
                    items(pending, key = { "n${it.uid}" }) { l ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${l.quantity.toInt()}x ${l.label}", Modifier.weight(1f))
                            // This only edits the local list, and nothing is sent to the server.
                            OutlinedButton(onClick = { pending.remove(l) }) {
                                Text("retirer", fontSize = 12.sp, color = Brick)
                            }
                        }
                    }
                }
                if (o == null && pending.isEmpty()) {
                    item {
                        Text(
                            "Table vide. Ajoutez des concepts pour ouvrir une commande.",
                            color = Slate, modifier = Modifier.padding(vertical = 20.dp)
                        )
                    }
                }
            }

            val cur = orderState.value
            if (cur != null) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text("Reste à payer", color = Navy, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(Money.fcfa(cur.remaining), color = Navy, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Envoi en cuisine
            if (pending.isNotEmpty()) {
                // The sum is taken before truncation, so quantities 1.5 and 1.5 show as 3.
                val units = pending.sumOf { it.quantity }.toInt()
                BigButton("Envoyer en cuisine ($units)", Modifier.fillMaxWidth(), enabled = !busyState.value) {
                    send()
                }
            }

            val billable = orderState.value
            // Bill and pay appear only while money is owed and no additions are unsent, so both
            // act on an order that already holds every added line.
            if (billable != null && billable.remaining > 0 && pending.isEmpty()) {
                GhostButton("Addition", Modifier.fillMaxWidth(), enabled = !busyState.value) {
                    bill()
                }
                Spacer(Modifier.height(8.dp))
                BigButton("Encaisser ${Money.fcfa(billable.remaining)}", Modifier.fillMaxWidth(), enabled = !busyState.value) {
                    // This only raises the flag, and whatever observes payingState does the rest.
                    payingState.value = true
                }
            }
        }
    }

    private fun send() {
        // The label lets the catch block end the coroutine early.
        vm.viewModelScope.launch send@{
            // busyState disables all three buttons until this finishes, which blocks a second
            // concurrent send.
            busyState.value = true; errorState.value = null
            val r = try {
                vm.repo.addToTableBody(currentTableState.value ?: table, null, pending.toList())
            } catch (e: Throwable) {
                // On failure the additions are kept, so the user can retry.
                busyState.value = false; errorState.value = e.message ?: "Envoi impossible"; return@send
            }
            // Pending lines are cleared only after the server accepted them.
            pending.clear(); orderState.value = r
            // Met a jour le statut de la table courante.
            currentTableState.value = currentTableState.value?.copy(orderId = r.id, status = r.status, orderVersion = r.version)
            busyState.value = false
        }
    }

    private fun bill() {
        vm.viewModelScope.launch bill@{
            // With no order this does nothing, and busyState is left untouched.
            val target = orderState.value ?: return@bill
            busyState.value = true; errorState.value = null
            try {
                // RefreshOrder swallows its own errors, so a failed reload keeps the old order
                // without showing an error.
                vm.repo.requestBill(target); RefreshOrder(vm, target, orderState)()
            } catch (e: Throwable) {
                // If requestBill throws, the refresh does not run.
                busyState.value = false; errorState.value = e.message ?: "Addition impossible"; return@bill
            }
            busyState.value = false
        }
    }

}
