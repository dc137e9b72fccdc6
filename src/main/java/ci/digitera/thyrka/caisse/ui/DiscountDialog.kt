/*
 * Discount on the sale in progress (vm.discount): percent or fixed amount, with its required
 * reason. A manager can back it on the spot with a PIN (approverUsername/approverPin), or it can be
 * asked from afar (Repo.requestApproval, then Repo.approval) and carries the approval's id.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ci.digitera.thyrka.caisse.data.Discount
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Snapshot
import ci.digitera.thyrka.caisse.data.Staff

/**
 * Edits vm.discount directly. "Appliquer" replaces it, "Retirer" clears it, and "Annuler" leaves
 * it as it was.
 */
@Composable
internal fun DiscountDialog(vm: CaisseVm, s: Snapshot, onClose: () -> Unit) {
    // Kind, value and reason start from the current discount, so reopening edits it; a new
    // discount starts as a percent.
    var kind by remember { mutableStateOf(vm.discount?.kind ?: "percent") }
    var value by remember { mutableStateOf(vm.discount?.value?.let(::qtyText) ?: "") }
    var reason by remember { mutableStateOf(vm.discount?.reason ?: "") }
    // The manager, PIN and approval are not restored from an existing discount. Applying again
    // without choosing them again drops them.
    var manager by remember { mutableStateOf<Staff?>(null) }
    var pin by remember { mutableStateOf("") }
    var approval by remember { mutableStateOf<Repo.Approval?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // An unparseable or empty value counts as 0. The amount is then 0, which disables both the
    // remote request and "Appliquer".
    val v = num(value) ?: 0.0
    // Recomputed on each recomposition against the current subtotal. The same amount feeds the
    // preview and the remote request.
    val amount = Discount(kind, v, reason).amountOn(vm.subtotal)
    // "Appliquer" stores the manager's username, PIN and name only when a manager is selected, and
    // then requires a PIN. The approval id is kept only if its status is "approved"; a pending or
    // refused approval adds no id.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Remise") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TabChip("%", kind == "percent") { kind = "percent" }
                    // Any kind other than "percent" selects the amount tab.
                    TabChip("Montant", kind != "percent") { kind = "amount" }
                }
                OutlinedTextField(value, { value = it }, singleLine = true, label = { Text(if (kind == "percent") "Pourcentage" else "Montant (FCFA)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(reason, { reason = it }, singleLine = true, label = { Text("Motif (obligatoire)") })
                Text("Remise : −${Money.fcfa(amount)}", color = navy, fontWeight = FontWeight.SemiBold)
                Text("Validée par un responsable (facultatif)", color = muted)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The signed-in user is left out, so a cashier cannot pick themself as the
                    // approving manager. Tapping the selected chip again deselects it.
                    s.staff.filter { it.id != vm.user?.id }.forEach { st ->
                        PillChip(st.displayName, manager?.id == st.id, false) { manager = if (manager?.id == st.id) null else st }
                    }
                }
                manager?.let { m ->
                    OutlinedTextField(pin, { pin = it }, singleLine = true, label = { Text("PIN de ${m.displayName}") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                }
                approval?.let { ApprovalStatus(it) }
                // The first press sends a request for the amount and reason at that moment and
                // stores it as pending. Later presses only fetch that approval's current status by
                // its id.
                TextButton(enabled = !busy && amount > 0 && reason.isNotBlank(), onClick = {
                    busy = true; error = null
                    vm.launch {
                        val ap = approval
                        runCatching {
                            if (ap == null) Repo.Approval(vm.repo.requestApproval("discount", amount, reason.trim(), null), "pending", null, null)
                            else vm.repo.approval(ap.id)
                        }.fold({ approval = it }, { error = it.message ?: "Demande d'accord impossible." })
                        // Reset after both success and failure, so the button can be used again.
                        busy = false
                    }
                }) { Text(if (approval == null) "Demander l'accord à distance" else "Voir la décision") }
                error?.let { Text(it, color = danger) }
            }
        },
        confirmButton = {
            TextButton(enabled = amount > 0 && reason.isNotBlank() && (manager == null || pin.isNotEmpty()), onClick = {
                val m = manager
                vm.discount = Discount(
                    kind, v, reason.trim(), m?.username, m?.let { pin }, m?.displayName,
                    approval?.takeIf { it.status == "approved" }?.id,
                )
                onClose()
            }) { Text("Appliquer") }
        },
        dismissButton = {
            if (vm.discount != null) TextButton({ vm.discount = null; onClose() }) { Text("Retirer", color = danger) }
            else TextButton(onClose) { Text("Annuler") }
        },
    )
}
