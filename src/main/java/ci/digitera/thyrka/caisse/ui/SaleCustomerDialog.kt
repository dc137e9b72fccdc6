/*
 * Customer and coupon of the sale in progress: a search over the shop's customers whose rows
 * (CustomerPickerItem) attach the customer to the sale, and a coupon code checked by
 * Repo.checkCoupon against the cart before it is kept in vm.coupon. With the loyalty rules on
 * (Repo.loyaltyRules), the customer's points can pay part of the sale (vm.points).
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import kotlinx.coroutines.delay

@Composable
internal fun SaleCustomerDialog(vm: CaisseVm, onClose: () -> Unit) {
    var query by remember { mutableStateOf("") }
    var customers by remember { mutableStateOf<List<Repo.Customer>>(emptyList()) }
    var code by remember { mutableStateOf(vm.coupon?.first ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var rules by remember { mutableStateOf<Repo.LoyaltyRules?>(null) }
    LaunchedEffect(Unit) { rules = runCatching { vm.repo.loyaltyRules() }.getOrNull() }

    LaunchedEffect(query) {
        delay(300)
        runCatching { vm.repo.customers(query) }
            .onSuccess { customers = it }
            .onFailure { error = it.message ?: "Clients indisponibles." }
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Client et coupon") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Client : ${vm.customer?.name ?: "aucun"}", Modifier.weight(1f), color = navy, fontWeight = FontWeight.SemiBold)
                    if (vm.customer != null) TextButton({ vm.customer = null; vm.points = null }) { Text("Retirer", color = danger) }
                }
                val c = vm.customer
                val r = rules
                if (c != null && r != null && r.enabled) {
                    // Au plus 95 % du sous-total, comme le veut CaisseVm.cartChanged.
                    val pts = minOf(c.points, (vm.subtotal * 0.95 / r.pointValue).toInt())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${c.points} point(s)", Modifier.weight(1f), color = muted)
                        if (vm.points != null) TextButton({ vm.points = null }) { Text("Ne plus utiliser", color = danger) }
                        else if (pts >= r.minRedeem) TextButton({ vm.points = pts to pts * r.pointValue }) {
                            Text("Utiliser $pts points (−${Money.fcfa(pts * r.pointValue)})")
                        }
                    }
                }
                OutlinedTextField(query, { query = it }, label = { Text("Rechercher un client") }, singleLine = true)
                val pick = remember(customers) { CustomerPickerItem(customers, vm, onClose) }
                val key = ItemKeyFunction<Repo.Customer>({ it.id }, customers)
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    items(customers.size, key = { key(it)!! }, contentType = ItemContentTypeFunction(NoContentType, customers)) { pick(this, it) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("Code promo") }, singleLine = true)
                    TextButton(enabled = !busy && code.isNotBlank(), onClick = {
                        busy = true; error = null
                        vm.launch {
                            runCatching { vm.repo.checkCoupon(code, vm.subtotal) }
                                .onSuccess { c ->
                                    vm.coupon = c.code to c.discount
                                    vm.say("Coupon ${c.code} : −${Money.fcfa(c.discount)}" + (c.description?.let { " ($it)" } ?: ""))
                                }
                                .onFailure { error = it.message ?: "Code promo refusé." }
                            busy = false
                        }
                    }) { Text(if (busy) "Vérification…" else "Appliquer") }
                }
                vm.coupon?.let { (c, d) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Coupon $c : −${Money.fcfa(d)}", Modifier.weight(1f), color = tealDark)
                        TextButton({ vm.coupon = null }) { Text("Retirer", color = danger) }
                    }
                }
                error?.let { Text(it, color = danger) }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Fermer") } },
    )
}
