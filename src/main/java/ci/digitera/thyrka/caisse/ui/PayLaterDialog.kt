/*
 * Pay later: PayLaterDialog sends the cart to the kitchen as a counter order with a note
 * (sendPayLater), and CounterOrdersDialog lists the counter orders still open so that one can be
 * paid once served (Repo.order, then Repo.payOrder through PaymentDialog).
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Payment
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Snapshot

/** Envoi du panier en cuisine, à encaisser plus tard. */
@Composable
internal fun PayLaterDialog(vm: CaisseVm, onClose: () -> Unit) {
    // These are kept as MutableState holders rather than delegated vars because the same holders
    // are handed to sendPayLater and PayLaterSendLabel. The note starts empty because it is
    // optional.
    val note = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // busy is set and the error cleared before sendPayLater is launched. After that, outside taps,
    // Annuler and the send button stay inert, so the order can't be sent twice or the dialog
    // closed mid-request.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = { Text("Envoyer en cuisine, payer plus tard") },
        text = {
            Column {
                OutlinedTextField(note.value, { note.value = it }, label = { Text("Nom du client ou repère (facultatif)") }, singleLine = true)
                // An empty string means there is no error to show.
                if (error.value.isNotEmpty()) Text(error.value, color = danger)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true; error.value = ""
                vm.launch { sendPayLater(vm, onClose, note, error, busy) }
            }) { PayLaterSendLabel(busy) }
        },
        dismissButton = { TextButton(onClose, enabled = !busy.value) { Text("Annuler") } },
    )
}

/** Commandes comptoir ouvertes : un tap ouvre l'encaissement de ce qui reste à payer. */
@Composable
internal fun CounterOrdersDialog(vm: CaisseVm, s: Snapshot, orders: List<Repo.CounterOrder>, onClose: () -> Unit) {
    // Holds the order tapped in the list, loaded again from the repository. While it is non-null,
    // the payment dialog is shown over the list.
    var open by remember { mutableStateOf<Repo.OrderInfo?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Commandes à encaisser") },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState())) {
                // Error from the last failed order fetch, shown above the list; a successful fetch
                // clears it.
                error?.let { Text(it, color = danger) }
                orders.forEach { o ->
                    Column(Modifier.fillMaxWidth().clickable {
                        vm.launch {
                            // The summary row is not what gets paid: the full OrderInfo is loaded
                            // by id. A failure with no message shows "Commande introuvable.".
                            runCatching { vm.repo.order(o.id) }
                                .onSuccess { open = it; error = null }
                                .onFailure { error = it.message ?: "Commande introuvable." }
                        }
                    }.padding(vertical = 8.dp)) {
                        // The number is followed by the note when there is one: number 12 with
                        // note "table 4" reads "12 · table 4". Without a note, only the number is
                        // shown.
                        Text("${o.number}${o.note?.let { " · $it" } ?: ""}", color = navy, fontWeight = FontWeight.SemiBold)
                        Text(o.summary, color = muted, fontSize = 13.sp)
                        // Shows what is still to pay, plus the ready count over the prepared
                        // count.
                        Text("Reste ${Money.fcfa(o.remaining)} · prêt ${o.ready}/${o.prepared}", color = tealDark, fontSize = 13.sp)
                    }
                    HorizontalDivider(color = line)
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Fermer") } },
    )
    // Charges order.remaining in a single payment using the snapshot's payment methods. The dialog
    // is also locked while vm.busy is true.
    open?.let { order ->
        PaymentDialog(order.remaining, s.paymentMethods, vm.busy, pay = pay@{ p: Payment ->
            val user = vm.user ?: return@pay "Connectez-vous."
            try {
                val sale = vm.repo.payOrder(user, vm.session, order, listOf(p))
                // Prints automatically only when the store has autoPrint on and a printer address
                // set. The third argument is true for cash payments, and the print result is not
                // checked here.
                if (vm.repo.store.autoPrint && vm.repo.store.printerAddress != null) vm.print(sale, false, p.method == "cash")
                vm.lastSale = sale
                // onClose closes the whole order list. The null returned next makes PaymentDialog
                // call onDismiss, which clears open.
                onClose()
                null
            } catch (e: Exception) {
                // Any exception from payOrder or from printing becomes the error text, with a
                // fallback when it has no message.
                e.message ?: "Encaissement impossible."
            }
        }, onDismiss = { open = null })
    }
}
