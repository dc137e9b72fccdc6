/*
 * Cart side of the sale screen: the cart lines with their quantity buttons, the reductions and the
 * total, the payment method chips and the buttons that open the sale dialogs. Cart edits go
 * straight to the view model (a tap on a quantity types it, CaisseVm.setQty), everything else to
 * the callbacks.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import ci.digitera.thyrka.caisse.data.CartLine
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Snapshot

/** Panneau de vente de l'écran large : le panier, branché sur les états de l'écran de vente. */
@Composable
internal fun SaleSurface(
    vm: CaisseVm, s: Snapshot,
    payMethod: MutableState<String?>, paying: MutableState<Boolean>, discounting: MutableState<Boolean>,
    counterOrders: MutableState<List<Repo.CounterOrder>>, showCounter: MutableState<Boolean>,
    loyalty: MutableState<Boolean>, payLater: MutableState<Boolean>, showHeld: MutableState<Boolean>,
) {
    CartPanel(
        vm = vm,
        paymentMethods = s.paymentMethods,
        payMethod = payMethod.value,
        onPayMethod = { payMethod.value = it },
        onCheckout = { paying.value = true },
        onDiscount = { discounting.value = true },
        counterCount = counterOrders.value.size,
        onCounterOrders = { showCounter.value = true },
        onLoyalty = { loyalty.value = true },
        onPayLater = { payLater.value = true },
        onHeld = { showHeld.value = true },
    )
}

/** Le panier : lignes, remises, total, moyen de paiement et actions de la vente. */
@Composable
internal fun CartPanel(
    vm: CaisseVm,
    paymentMethods: List<String>,
    payMethod: String?,
    onPayMethod: (String) -> Unit,
    onCheckout: () -> Unit,
    onDiscount: () -> Unit,
    counterCount: Int,
    onCounterOrders: () -> Unit,
    onLoyalty: () -> Unit,
    onPayLater: () -> Unit,
    onHeld: () -> Unit,
) {
    val empty = vm.cart.isEmpty()
    var typing by remember { mutableStateOf<CartLine?>(null) }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Panier", Modifier.weight(1f), color = navy, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            if (counterCount > 0) TextButton(onClick = onCounterOrders) { Text("Commandes ($counterCount)") }
            TextButton(onClick = onHeld, enabled = vm.myHeld.isNotEmpty()) { Text("En attente (${vm.myHeld.size})") }
        }
        vm.customer?.let { Text("Client : ${it.name}", color = tealDark, fontWeight = FontWeight.SemiBold) }

        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            if (empty) item { Text("Touchez un produit pour l'ajouter.", color = muted, modifier = Modifier.padding(vertical = 12.dp)) }
            items(vm.cart, key = { it.uid }) { l ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(l.label, color = navy, fontWeight = FontWeight.SemiBold)
                        Text(Money.fcfa(l.unitPrice), color = muted, fontSize = 12.sp)
                    }
                    TextButton(onClick = { vm.changeQty(l.uid, -1.0) }) { Text("−", fontSize = 18.sp) }
                    Text(qtyText(l.quantity), Modifier.clickable { typing = l }, color = navy, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { vm.changeQty(l.uid, 1.0) }) { Text("+", fontSize = 18.sp) }
                    Text(Money.fcfa(l.total), color = navy)
                }
                HorizontalDivider(color = line)
            }
        }

        vm.discount?.let { CartSum("Remise", -it.amountOn(vm.subtotal)) }
        vm.coupon?.let { CartSum("Coupon ${it.first}", -it.second) }
        vm.points?.let { CartSum("${it.first} point(s)", -it.second) }
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text("Total", Modifier.weight(1f), color = navy, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text(Money.fcfa(vm.total), color = navy, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }

        Row(Modifier.horizontalScroll(rememberScrollState())) {
            TextButton(onClick = onDiscount, enabled = !empty) { Text("Remise") }
            TextButton(onClick = onLoyalty, enabled = !empty) { Text("Fidélité / coupon") }
            TextButton(onClick = onPayLater, enabled = !empty) { Text("Payer plus tard") }
            TextButton(onClick = { vm.hold() }, enabled = !empty) { Text("Mettre en attente") }
            TextButton(onClick = { vm.clearCart() }, enabled = !empty) { Text("Vider", color = danger) }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            paymentMethods.forEach { m ->
                FilterChip(selected = payMethod == m, onClick = { onPayMethod(m) }, label = { Text(Methods.label(m)) })
            }
        }
        BigButton(
            if (vm.busy) "Enregistrement…" else "Encaisser ${Money.fcfa(vm.total)}",
            Modifier.fillMaxWidth(),
            enabled = !empty && !vm.busy,
        ) { onCheckout() }
    }
    // Quantité tapée (ex. 0,5 ou 12) ; 0 retire la ligne.
    typing?.let { l ->
        var text by remember { mutableStateOf(qtyText(l.quantity)) }
        val q = num(text)
        AlertDialog(
            onDismissRequest = { typing = null },
            confirmButton = { TextButton({ vm.setQty(l.uid, q!!); typing = null }, enabled = q != null) { Text("OK") } },
            dismissButton = { TextButton({ typing = null }) { Text("Annuler") } },
            title = { Text(l.label) },
            text = {
                OutlinedTextField(text, { t -> text = t.filter { it.isDigit() || it == ',' || it == '.' }.take(7) },
                    label = { Text("Quantité") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            },
        )
    }
}

@Composable
private fun CartSum(label: String, amount: Double) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = tealDark)
        Text(Money.fcfa(amount), color = tealDark)
    }
}
