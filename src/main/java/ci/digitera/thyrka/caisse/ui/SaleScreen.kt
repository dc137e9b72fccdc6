/*
 * Sale screen: owns the states that SaleScreenBoxContent writes (options, product actions, payment
 * method, payment, discount, pay later, customer and coupon, held carts, counter orders, narrow-screen cart)
 * and opens the dialog each one asks for. On a narrow screen the cart opens full screen through
 * SaleScreenCartContent.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Product
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Snapshot
import ci.digitera.thyrka.caisse.data.Staff
import kotlinx.coroutines.delay

@Composable
internal fun BoxWithConstraintsScope.SaleScreen(vm: CaisseVm, s: Snapshot, user: Staff, panel: MutableState<Panel>) {
    val optionsFor = remember { mutableStateOf<Product?>(null) }
    val actionsFor = remember { mutableStateOf<Product?>(null) }
    val payMethod = remember { mutableStateOf<String?>(null) }
    val cartMethod = remember { mutableStateOf("") }
    val paying = remember { mutableStateOf(false) }
    val discounting = remember { mutableStateOf(false) }
    val counterOrders = remember { mutableStateOf(emptyList<Repo.CounterOrder>()) }
    val showCounter = remember { mutableStateOf(false) }
    val loyalty = remember { mutableStateOf(false) }
    val payLater = remember { mutableStateOf(false) }
    val showHeld = remember { mutableStateOf(false) }
    val showCart = remember { mutableStateOf(false) }
    val wide = maxWidth >= 720.dp

    SaleScreenBoxContent(
        vm, s, user, panel, optionsFor, actionsFor, payMethod, paying, discounting,
        counterOrders, showCounter, loyalty, payLater, showHeld, showCart,
    )

    // Commandes comptoir à encaisser (envoyées « payer plus tard »), relues régulièrement.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching { vm.repo.counterOrders() }.onSuccess { counterOrders.value = it }
            delay(30_000)
        }
    }

    if (showCart.value && !wide) {
        val cart = remember(s) {
            SaleScreenCartContent(vm, s, cartMethod, paying, discounting, counterOrders, showCounter, loyalty, payLater, showHeld)
        }
        Dialog({ showCart.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = Color.White) {
                Column {
                    TextButton({ showCart.value = false }) { Text("Retour au catalogue") }
                    cart()
                }
            }
        }
    }

    optionsFor.value?.let { p ->
        OptionsDialog(p, { optionsFor.value = null }) { choices -> vm.add(p, choices); optionsFor.value = null }
    }
    actionsFor.value?.let { p -> SoldOutDialog(vm, p) { actionsFor.value = null } }

    if (paying.value) {
        // Le moyen choisi dans le panier passe en tête, donc présélectionné.
        val chosen = if (wide) payMethod.value else cartMethod.value
        PaymentDialog(
            vm.total, s.paymentMethods.sortedBy { it != chosen }, vm.busy,
            pay = { p -> vm.pay(listOf(p)) },
            onDismiss = { paying.value = false },
        )
    }
    if (discounting.value) DiscountDialog(vm, s) { discounting.value = false }
    if (payLater.value) PayLaterDialog(vm) { payLater.value = false }
    if (loyalty.value) SaleCustomerDialog(vm) { loyalty.value = false }
    if (showCounter.value) CounterOrdersDialog(vm, s, counterOrders.value) { showCounter.value = false }

    if (showHeld.value) {
        AlertDialog(
            onDismissRequest = { showHeld.value = false },
            title = { Text("Ventes en attente") },
            text = {
                Column {
                    vm.myHeld.forEach { h ->
                        Column(Modifier.fillMaxWidth().clickable { vm.resume(h); showHeld.value = false }.padding(vertical = 8.dp)) {
                            Text(h.label, color = navy, fontWeight = FontWeight.SemiBold)
                            Text("${Dates.local(h.at, "HH:mm")} · ${Money.fcfa(h.total)}", color = muted, fontSize = 13.sp)
                        }
                        HorizontalDivider(color = line)
                    }
                }
            },
            confirmButton = { TextButton({ showHeld.value = false }) { Text("Fermer") } },
        )
    }
}

/** Appui long sur un produit : le marquer épuisé ou le remettre en vente (Repo.setSoldOut). */
@Composable
private fun SoldOutDialog(vm: CaisseVm, p: Product, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(p.name) },
        text = { Text(if (p.soldOut) "Ce produit est marqué épuisé." else "Ce produit est en vente.") },
        confirmButton = {
            TextButton({
                onClose()
                vm.launch {
                    runCatching { vm.repo.setSoldOut(p.id, !p.soldOut) }
                        .onSuccess { vm.say(if (p.soldOut) "« ${p.name} » est de nouveau en vente." else "« ${p.name} » est marqué épuisé.") }
                        .onFailure { vm.say(it.message ?: "Modification impossible.") }
                }
            }) { Text(if (p.soldOut) "Remettre en vente" else "Marquer épuisé") }
        },
        dismissButton = { TextButton(onClose) { Text("Annuler") } },
    )
}
