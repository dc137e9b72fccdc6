/*
 * Deliveries (Panel.Deliveries): the list, current ones or all, with the actions of each delivery
 * (open its order, dispatch with a driver from Repo.drivers, delivered, failed, cancel), and the
 * form that creates one; once created, its order opens in TableOrderView to add the articles.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Les livraisons ; [methods] sert à l'encaissement de la commande ouverte. */
@Composable
fun DeliveriesScreen(vm: CaisseVm, methods: List<String>) {
    // Screen-level scope shared with the rows and dialogs, so an action they start keeps running
    // after a dialog leaves composition, but stops if this screen itself leaves.
    val scope = rememberCoroutineScope()
    // False shows current deliveries and true shows all of them. Because it is a key of the fetch
    // effect, switching tabs refetches.
    var all by remember { mutableStateOf(false) }
    // Null means not loaded yet, which is different from a loaded empty list. A failed fetch keeps
    // the previous list.
    var list by remember { mutableStateOf<List<Repo.Delivery>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Shared by every row and the dispatch dialog. Each action button is disabled while it is
    // true, so only one server action is offered at a time.
    val busy = remember { mutableStateOf(false) }
    // Counter whose only role is to be an effect key. Incrementing it refetches the list; this
    // happens when the order view closes, after a creation, and through the rows and dispatch
    // dialog.
    val reload = remember { mutableStateOf(0) }
    // When set, the whole screen is replaced by the order view of that delivery.
    val open = remember { mutableStateOf<Repo.Delivery?>(null) }
    // When set, the driver-choice dialog is shown for that delivery.
    val dispatching = remember { mutableStateOf<Repo.Delivery?>(null) }
    var creating by remember { mutableStateOf(false) }

    // Keyed on both the tab and the reload counter. A change to either cancels a fetch still
    // running and starts a new one.
    LaunchedEffect(all, reload.value) {
        try {
            list = vm.repo.deliveries(all)
            // Cleared only on success, so after a failure the last good list stays visible under
            // the banner.
            error = null
        } catch (e: Exception) {
            // Fallback for exceptions that carry no message.
            error = e.message ?: "Livraisons indisponibles."
        }
    }

    // La commande d'une livraison s'ouvre comme une table de la zone « Livraison ».
    open.value?.let { d ->
        val table = Repo.TableInfo(
            "", "Livraison", d.customer, 0, d.status, d.orderId, d.number, d.version,
            d.total, d.total - d.remaining, d.items, d.ready, d.driver, null,
        )
        // The paid amount handed to the order view is total minus remaining. For example, total 10
        // 000 with 2 500 remaining gives 7 500. Closing the view clears the open delivery and
        // bumps reload, so the list shows the order's new totals and status.
        TableOrderView(vm, table, methods) { open.value = null; reload.value++ }
        // Early return: while an order is open, the panel and both dialogs are not composed. Their
        // state (creating, dispatching) is kept and they reappear when the order view closes.
        return
    }

    // The "+ Nouvelle" action only raises the creating flag; the form itself is composed below the
    // panel.
    PanelDialog("Livraisons", {}, actions = { TextButton(onClick = { creating = true }) { Text("+ Nouvelle") } }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TabChip("En cours", !all) { all = false }
            TabChip("Toutes", all) { all = true }
        }
        error?.let { Banner(it, Danger, Modifier.padding(top = 8.dp)) }
        // Before the first load this is empty, so no rows are drawn.
        val l = list.orEmpty()
        // Shown only once a load has succeeded with no results. While loading, or when the very
        // first fetch failed, nothing is shown.
        if (list != null && l.isEmpty()) Text("Aucune livraison.", color = Muted, modifier = Modifier.padding(top = 8.dp))
        @Suppress("UNCHECKED_CAST")
        LazyColumn {
            // Rows are keyed by each delivery's orderId, so they keep their identity across
            // reloads. Compose requires these keys to be unique within the list.
            items(
                l.size,
                key = IndexedItemKey({ (it as Repo.Delivery).orderId }, l) as (Int) -> Any,
                contentType = IndexedItemContentType(NullItemContentType, l),
            ) { i -> DeliveryRow(vm, l[i], scope, busy, reload, open, dispatching) }
        }
    }

    // The dialog's close callback clears dispatching, which removes the dialog on the next
    // composition.
    dispatching.value?.let { d -> DispatchDialog(vm, d, scope, busy, reload) { dispatching.value = null } }
    // On creation the form closes and the list reloads. Then the new order id is looked up in the
    // screen scope with the open state, so the new delivery's order can be opened for adding
    // articles.
    if (creating) DeliveryForm(vm, { id ->
        creating = false
        reload.value++
        scope.launch { findDeliveryForOrder(vm, id, open) }
    }) { creating = false }
}

/** Une livraison : client, adresse, montant, livreur, et les actions permises par son statut. */
@Composable
private fun DeliveryRow(
    vm: CaisseVm, d: Repo.Delivery, scope: CoroutineScope, busy: MutableState<Boolean>, reload: MutableState<Int>,
    open: MutableState<Repo.Delivery?>, dispatching: MutableState<Repo.Delivery?>,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${d.number} · ${d.customer}", Modifier.weight(1f), color = Navy, fontWeight = FontWeight.Bold)
            Text(Money.fcfa(d.total), color = Navy, fontWeight = FontWeight.SemiBold)
        }
        // Only present, non-blank contact fields are joined. For example, a phone and an address
        // with a null landmark and an empty note gives "phone · address".
        Text(listOfNotNull(d.phone, d.address, d.landmark, d.note).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 13.sp)
        // Time, readiness as ready/items (2 ready of 5 gives "2/5 prêt(s)"), the driver only if
        // one is set, and the amount still due only when above zero.
        Text(
            listOfNotNull(Dates.local(d.createdAt, "HH:mm"), "${d.ready}/${d.items} prêt(s)", d.driver?.let { "livreur : $it" },
                if (d.remaining > 0) "reste ${Money.fcfa(d.remaining)}" else null).joinToString(" · "),
            color = Muted, fontSize = 13.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Open is offered for every status, including finished ones.
            TextButton(onClick = OpenDeliveryAction(d, open), enabled = !busy.value) { Text("Ouvrir") }
            // Only "out" offers Livrée and Échec. The three final statuses show a tag alone. Any
            // other status, including one not listed here, offers dispatch and cancel.
            when (d.status) {
                "out" -> {
                    StatusTag("En route", Amber)
                    TextButton(onClick = MarkDeliveredAction(vm, d, scope, busy, reload), enabled = !busy.value) { Text("Livrée") }
                    TextButton(onClick = MarkFailedAction(vm, d, scope, busy, reload), enabled = !busy.value) { Text("Échec") }
                }
                "delivered" -> StatusTag("Livrée", TealDark)
                "failed" -> StatusTag("Échec", Danger)
                "cancelled" -> StatusTag("Annulée", Danger)
                else -> {
                    // Dispatch does not call the server here; its handler receives the dispatching
                    // state, through which the driver dialog is shown.
                    TextButton(onClick = DispatchDeliveryAction(d, dispatching), enabled = !busy.value) { Text("Expédier") }
                    TextButton(onClick = CancelDeliveryAction(vm, d, scope, busy, reload), enabled = !busy.value) { Text("Annuler", color = Ember) }
                }
            }
        }
    }
    // Divider drawn inside each list item, so it follows every row including the last.
    HorizontalDivider(color = Line)
}

/** Départ en livraison : le livreur choisi parmi Repo.drivers, ou sans livreur. */
@Composable
private fun DispatchDialog(
    vm: CaisseVm, d: Repo.Delivery, scope: CoroutineScope, busy: MutableState<Boolean>, reload: MutableState<Int>,
    onClose: () -> Unit,
) {
    // Null until the drivers are loaded; no choice is listed while loading or after a failure.
    var drivers by remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Unit key: drivers are fetched once each time the dialog enters composition.
    LaunchedEffect(Unit) {
        try {
            drivers = vm.repo.drivers()
        } catch (e: Exception) {
            error = e.message ?: "Livreurs indisponibles."
        }
    }
    // Dismissing, or "Annuler", closes the dialog without changing the delivery.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Expédier ${d.number}") },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState())) {
                error?.let { Text(it, color = Danger) }
                // Each pair is destructured as id and name: the name is displayed and the id is
                // sent with the dispatch.
                drivers?.forEach { (id, name) ->
                    Text(name, color = Navy, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().clickable {
                        // The dialog closes first. The action runs in the screen scope passed in,
                        // so removing the dialog does not cancel it.
                        onClose()
                        act(vm, scope, busy, reload) { markDeliveryOutWithId(vm, d, id) }
                    }.padding(vertical = 10.dp))
                    HorizontalDivider(color = Line)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onClose()
                act(vm, scope, busy, reload) { markDeliveryOut(vm, d) }
            }) { Text("Sans livreur") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Annuler") } },
    )
}

/** Nouvelle livraison : [onCreated] reçoit l'identifiant de sa commande. */
@Composable
private fun DeliveryForm(vm: CaisseVm, onCreated: (String) -> Unit, onDismiss: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val landmark = remember { mutableStateOf("") }
    val fee = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Local to the form and separate from the screen's busy flag. It locks only this dialog while
    // submitting.
    val busy = remember { mutableStateOf(false) }
    // Outside taps and back presses are ignored while a submission is running.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("Nouvelle livraison", fontWeight = FontWeight.Bold) },
        confirmButton = {
            Button(
                enabled = !busy.value && name.value.isNotBlank() && phone.value.isNotBlank() && address.value.isNotBlank(),
                onClick = {
                    busy.value = true
                    error.value = null
                    vm.launch { submitDeliveryForm(onCreated, vm, name, phone, address, landmark, fee, note, error, busy) }
                },
            ) { DeliveryFormSubmitLabel(busy) }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onDismiss) { Text("Annuler") } },
        text = {
            Column(
                Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each text field caps its length with take, so pasted text longer than the limit
                // is cut.
                OutlinedTextField(name.value, { name.value = it.take(200) }, Modifier.fillMaxWidth(), label = { Text("Client") }, singleLine = true)
                OutlinedTextField(phone.value, { phone.value = it.take(30) }, Modifier.fillMaxWidth(), label = { Text("Téléphone") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                OutlinedTextField(address.value, { address.value = it.take(300) }, Modifier.fillMaxWidth(), label = { Text("Adresse") })
                OutlinedTextField(landmark.value, { landmark.value = it.take(200) }, Modifier.fillMaxWidth(), label = { Text("Repère (facultatif)") })
                // Keeps only digits, at most 9, so the fee cannot exceed 999 999 999. For example,
                // typing "1 500 F" stores "1500".
                OutlinedTextField(fee.value, { v -> fee.value = v.filter { it.isDigit() }.take(9) }, Modifier.fillMaxWidth(), label = { Text("Frais de livraison (FCFA)") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(note.value, { note.value = it.take(300) }, Modifier.fillMaxWidth(), label = { Text("Note (facultatif)") })
                // Submission errors appear under the fields, and the form stays open so they can
                // be corrected.
                error.value?.let { Text(it, color = Danger, fontWeight = FontWeight.SemiBold) }
            }
        },
    )
}
