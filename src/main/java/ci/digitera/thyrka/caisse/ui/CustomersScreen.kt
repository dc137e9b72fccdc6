/*
 * The customers screen: the list searched on the server (all customers or those in debt), the
 * customer's history with their loyalty points, the create/edit form, and settling a debt. Each
 * row opens the customer by id (CustomerListItem); server errors show in a banner or the dialog.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.saveCustomer

@Composable
internal fun CustomersScreen(vm: CaisseVm) {
    var query by remember { mutableStateOf("") }
    var withDebt by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    var list by remember { mutableStateOf<List<Repo.Customer>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val open = remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<Repo.Customer?>(null) }
    var creating by remember { mutableStateOf(false) }
    LaunchedEffect(query, withDebt, reload) {
        try { list = vm.repo.customers(query, withDebt); error = null } catch (e: Exception) { error = e.message ?: "Clients indisponibles." }
    }
    ModulePage("Clients", actions = { BigButton("Nouveau client") { creating = true } }) {
        if (vm.loggedOffline) {
            Banner("Connecté sans Internet : verrouillez puis reconnectez-vous avec Internet pour voir les clients.")
        }
        error?.let { Banner(it, Danger, Modifier.padding(vertical = 6.dp)) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f),
                placeholder = { Text("Nom, téléphone ou e-mail") }, singleLine = true)
            TabChip("Avec une dette", withDebt) { withDebt = !withDebt }
        }
        val l = list
        when {
            l == null -> if (error == null) CircularProgressIndicator(color = Teal, modifier = Modifier.padding(16.dp))
            l.isEmpty() -> Text("Aucun client.", color = muted, modifier = Modifier.padding(12.dp))
            else -> {
                val row = CustomerListItem(l, open)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(l.size, key = KeyAtIndex({ (it as Repo.Customer).id }, l), contentType = ContentTypeAtIndex(NullItemKey, l)) { i ->
                        row(this, i)
                    }
                }
            }
        }
    }
    open.value?.let { id ->
        CustomerDialog(vm, id, { open.value = null }, { editing = it }) { reload++ }
    }
    if (creating) CustomerForm(vm, null, { creating = false }) { creating = false; reload++ }
    editing?.let { c -> CustomerForm(vm, c, { editing = null }) { editing = null; open.value = null; reload++ } }
}

/** Fiche client : coordonnées, dette, points de fidélité, achats et règlements. */
@Composable
private fun CustomerDialog(vm: CaisseVm, id: String, onClose: () -> Unit, onEdit: (Repo.Customer) -> Unit, onChanged: () -> Unit) {
    var detail by remember { mutableStateOf<Repo.CustomerDetail?>(null) }
    var rules by remember { mutableStateOf<Repo.LoyaltyRules?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var settling by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(id, reload) {
        try { detail = vm.repo.customer(id); error = null } catch (e: Exception) { error = e.message ?: "Client indisponible." }
        rules = runCatching { vm.repo.loyaltyRules() }.getOrNull()
    }
    val d = detail
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Fermer") } },
        dismissButton = {
            if (d != null) Row {
                TextButton(onClick = { onEdit(d.customer) }) { Text("Modifier") }
                if (d.customer.debt > 0) TextButton(onClick = { settling = true }) { Text("Régler la dette") }
            }
        },
        title = { Text(d?.customer?.name ?: "Client", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                error?.let { Text(it, color = danger) }
                if (d == null && error == null) Text("Chargement…", color = muted)
                if (d != null) {
                    val c = d.customer
                    val contact = listOfNotNull(c.phone, c.email).joinToString(" · ")
                    if (contact.isNotBlank()) Text(contact, color = navy)
                    c.notes?.let { Text(it, color = muted) }
                    Text("Dette : ${Money.fcfa(c.debt)}" + (c.creditLimit?.let { " · plafond ${Money.fcfa(it)}" } ?: ""),
                        color = if (c.debt > 0) danger else navy, fontWeight = FontWeight.Bold)
                    Text("${c.salesCount} achat(s) · ${Money.fcfa(c.totalSpent)}" +
                        (c.lastVisit?.let { " · dernière visite le ${Dates.local(it, "dd/MM/yyyy")}" } ?: ""), color = muted)
                    rules?.takeIf { it.enabled }?.let { r ->
                        Text("Fidélité : ${c.points} point(s), soit ${Money.fcfa(c.points * r.pointValue)} · échange dès ${r.minRedeem} points",
                            color = tealDark, fontWeight = FontWeight.SemiBold)
                    }
                    if (d.sales.isNotEmpty()) Text("Achats", color = navy, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    d.sales.forEach { s ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(listOfNotNull(s.number, Dates.local(s.at)).joinToString(" · "), Modifier.weight(1f), color = navy, fontSize = 13.sp)
                            if (s.due > 0) Text("reste ${Money.fcfa(s.due)}  ", color = danger, fontSize = 13.sp)
                            Text(Money.fcfa(s.total), color = navy, fontSize = 13.sp)
                        }
                        HorizontalDivider(color = line)
                    }
                    if (d.settlements.isNotEmpty()) Text("Règlements", color = navy, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    d.settlements.forEach { (method, amount, at) ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text("${Dates.local(at)} · ${Methods.label(method)}", Modifier.weight(1f), color = navy, fontSize = 13.sp)
                            Text(Money.fcfa(amount), color = tealDark, fontSize = 13.sp)
                        }
                        HorizontalDivider(color = line)
                    }
                }
            }
        },
    )
    if (settling && d != null) {
        SettleDialog(vm, d.customer, { settling = false }) { settling = false; reload++; onChanged() }
    }
}

/** Règlement de la dette d'un client : montant, moyen de paiement, montant remis en espèces. */
@Composable
private fun SettleDialog(vm: CaisseVm, customer: Repo.Customer, onClose: () -> Unit, onDone: () -> Unit) {
    var amount by remember { mutableStateOf(qtyText(customer.debt)) }
    val method = remember { mutableStateOf("cash") }
    val given = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val methods = (vm.repo.snapshot.value?.paymentMethods ?: emptyList()).ifEmpty { listOf("cash") }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        confirmButton = {
            Button(enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = Teal), onClick = {
                val total = num(amount)
                if (total == null || total <= 0) { error.value = "Indiquez le montant réglé."; return@Button }
                busy.value = true; error.value = null
                vm.launch { SettleAction(vm, customer, total, onDone, method, given, error, busy).settle() }
            }) { SettleButtonText(busy)(this) }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onClose) { Text("Annuler") } },
        title = { Text("Règlement · ${customer.name}", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Dette : ${Money.fcfa(customer.debt)}", color = danger, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(amount, { amount = it }, label = { Text("Montant réglé") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    methods.forEach { m -> TabChip(Methods.label(m), method.value == m) { method.value = m } }
                }
                if (method.value == "cash") {
                    OutlinedTextField(given.value, { given.value = it }, label = { Text("Montant remis") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                error.value?.let { Text(it, color = danger, fontWeight = FontWeight.SemiBold) }
            }
        },
    )
}

/** Création ([customer] nul) ou modification d'un client. */
@Composable
private fun CustomerForm(vm: CaisseVm, customer: Repo.Customer?, onClose: () -> Unit, onSaved: () -> Unit) {
    var name by remember { mutableStateOf(customer?.name ?: "") }
    var phone by remember { mutableStateOf(customer?.phone ?: "") }
    var email by remember { mutableStateOf(customer?.email ?: "") }
    var notes by remember { mutableStateOf(customer?.notes ?: "") }
    var limit by remember { mutableStateOf(customer?.creditLimit?.let { qtyText(it) } ?: "") }
    var marketing by remember { mutableStateOf(customer?.marketing ?: false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            BigButton(if (busy) "Enregistrement…" else "Enregistrer", enabled = !busy) {
                if (name.isBlank()) { error = "Indiquez le nom du client."; return@BigButton }
                busy = true; error = null
                vm.launch {
                    try {
                        val saved = vm.repo.saveCustomer(name, phone, email, notes, num(limit), marketingConsent = marketing,
                            expectedVersion = customer?.version, id = customer?.id)
                        vm.say("Client ${saved.name} enregistré.")
                        onSaved()
                    } catch (e: Exception) {
                        error = e.message ?: "Enregistrement impossible."
                    }
                    busy = false
                }
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("Annuler") } },
        title = { Text(if (customer == null) "Nouveau client" else "Modifier le client", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it.take(200) }, Modifier.fillMaxWidth(), label = { Text("Nom") }, singleLine = true)
                OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Téléphone") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                OutlinedTextField(limit, { limit = it }, Modifier.fillMaxWidth(), label = { Text("Plafond de crédit (facultatif)") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Accepte les messages commerciaux", Modifier.weight(1f), color = navy)
                    Switch(marketing, { marketing = it })
                }
                error?.let { Text(it, color = danger, fontWeight = FontWeight.SemiBold) }
            }
        },
    )
}
