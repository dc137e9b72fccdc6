/*
 * Payments awaiting confirmation: the sales the server lists as pending (serverSalesCall
 * "pending"), each opened on its payment lines (Repo.saleInfo). A pending line is confirmed (with
 * its reference) or rejected (with a reason) through paymentConfirmation, by the cashier or by
 * another staff member with that person's PIN.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Snapshot
import ci.digitera.thyrka.caisse.data.Staff
import ci.digitera.thyrka.caisse.data.serverSalesCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun PendingPaymentsScreen(vm: CaisseVm, s: Snapshot, user: Staff) {
    // Incrementing reload reruns the LaunchedEffect below. Both the Actualiser button and a
    // completed decision do this.
    var reload by remember { mutableStateOf(0) }
    var sales by remember { mutableStateOf<List<Repo.ServerSale>>(emptyList()) }
    // The sale whose payment lines are shown in the detail dialog; null hides that dialog.
    var open by remember { mutableStateOf<Repo.SaleInfo?>(null) }
    // Holds the line being decided and whether it is confirmed (true) or rejected (false); a
    // non-null value shows PaymentDecisionDialog.
    var decision by remember { mutableStateOf<Pair<Repo.PaymentLine, Boolean>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(reload) {
        try {
            // The list call runs on the IO dispatcher. If it fails, the previous list stays and
            // the error shows instead.
            sales = withContext(Dispatchers.IO) { vm.repo.serverSalesCall("pending") }
            error = null
            // An open sale is reloaded so that its line statuses reflect a decision just made;
            // when none is open, nothing is fetched. If only this reload fails, the banner shows
            // even though the list has already been updated.
            open = open?.let { vm.repo.saleInfo(it.sale.id) }
        } catch (e: Exception) {
            error = e.message ?: "Liste indisponible."
        }
    }

    // Actualiser increments reload.
    PanelDialog("Paiements à confirmer", {}, actions = { TextButton({ reload++ }) { Text("Actualiser") } }) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            error?.let { Banner(it, danger) }
            // The empty message is hidden while an error shows, so a failed load is not mistaken
            // for having no pending payments.
            if (sales.isEmpty() && error == null) Text("Aucun paiement en attente.", color = muted)
            sales.forEach { sale ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        vm.launch {
                            // Tapping a row loads that sale's payment lines. A failure is reported
                            // through vm.say, not the banner on this screen.
                            runCatching { vm.repo.saleInfo(sale.id) }
                                .onSuccess { open = it }.onFailure { vm.say(it.message ?: "Vente introuvable.") }
                        }
                    }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // The date is shown as "dd/MM HH:mm" through Dates.local, and a sale
                        // without a number shows "Vente".
                        Text("${Dates.local(sale.at, "dd/MM HH:mm")} · ${sale.number ?: "Vente"}", color = navy, fontWeight = FontWeight.Bold)
                        // Cashier and customer are joined when present: both give "cashier ·
                        // customer", and neither gives an empty line.
                        Text(listOfNotNull(sale.cashier, sale.customer).joinToString(" · "), color = muted, fontSize = 12.sp)
                    }
                    // Shows the part of the sale still waiting for confirmation.
                    Text("À confirmer ${Money.fcfa(sale.pending)}", color = amber, fontWeight = FontWeight.Bold)
                }
                HorizontalDivider(color = line)
            }
        }
    }

    // Lists every payment line of the opened sale, with the method label, the amount and any
    // reference.
    open?.let { info ->
        AlertDialog(
            onDismissRequest = { open = null },
            title = { Text("Vente ${info.sale.number ?: ""} · ${Money.fcfa(info.sale.total)}") },
            text = {
                Column {
                    info.lines.forEach { pl ->
                        Text("${Methods.label(pl.method)} · ${Money.fcfa(pl.amount)}" + (pl.reference?.let { " · $it" } ?: ""),
                            color = navy, fontWeight = FontWeight.SemiBold)
                        // Only lines whose status is "pending" get Confirmer and Rejeter; every
                        // other line shows its raw status text.
                        if (pl.status == "pending") Row {
                            TextButton({ decision = pl to true }) { Text("Confirmer", color = tealDark) }
                            TextButton({ decision = pl to false }) { Text("Rejeter", color = danger) }
                        } else Text(pl.status, color = muted, fontSize = 12.sp)
                        HorizontalDivider(color = line)
                    }
                }
            },
            confirmButton = { TextButton({ open = null }) { Text("Fermer") } },
        )
    }

    // Success clears the decision and increments reload, which refreshes both the list and the
    // open sale. Cancelling only clears the decision.
    decision?.let { d -> PaymentDecisionDialog(vm, s, user, d, { decision = null; reload++ }) { decision = null } }
}

/** Décision sur une ligne de paiement : référence ou motif, et la personne qui valide. */
@Composable
private fun PaymentDecisionDialog(
    vm: CaisseVm, s: Snapshot, user: Staff, d: Pair<Repo.PaymentLine, Boolean>,
    onDone: () -> Unit, onDismiss: () -> Unit,
) {
    // Prefilled with the line's existing reference. When rejecting, the same field holds the
    // reason instead.
    val payText = remember { mutableStateOf(d.first.reference ?: "") }
    // null means the signed-in user validates. Picking another staff member requires that person's
    // PIN.
    val approver = remember { mutableStateOf<Staff?>(null) }
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // busy locks outside dismissal and both buttons while the confirmation runs; it is set and the
    // error cleared before launching.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("${Methods.label(d.first.method)} · ${Money.fcfa(d.first.amount)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(payText.value, { payText.value = it }, singleLine = true,
                    label = { Text(if (d.second) "Référence du paiement" else "Motif du rejet") })
                Text("Validé par", color = navy, fontWeight = FontWeight.SemiBold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The signed-in user's chip is selected while approver is null. The other
                    // chips are every snapshot staff member except the user, compared by id.
                    PillChip(user.displayName, approver.value == null, false) { approver.value = null }
                    s.staff.filter { it.id != user.id }.forEach { st ->
                        PillChip(st.displayName, approver.value?.id == st.id, false) { approver.value = st }
                    }
                }
                // The PIN field appears only for another approver, masked and with a numeric
                // password keyboard. Switching back to the user hides the field, but the typed
                // text stays in pin.
                if (approver.value != null) OutlinedTextField(pin.value, { pin.value = it }, singleLine = true,
                    label = { Text("PIN de ${approver.value?.displayName}") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                // error is handed to paymentConfirmation along with busy and the other holders,
                // and is cleared before each attempt.
                error.value?.let { Text(it, color = danger) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true; error.value = null
                vm.launch { paymentConfirmation(approver.value == null, vm, d.first, d, onDone, payText, approver, pin, error, busy) }
            }) { PaymentConfirmationLabel(d) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy.value) { Text("Annuler") } },
    )
}
