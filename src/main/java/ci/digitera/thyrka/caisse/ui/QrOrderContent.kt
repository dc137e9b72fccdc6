/*
 * Renders one QR order as a card: a mode header, a contact and date line, the Wave payment the
 * customer claims, the items with the total, table chips for every mode except pickup, and the
 * send and decline actions. The chosen table lives in the shared picked map, keyed by order id, so
 * the choice survives recomposition and is passed on to sendQrOrder. busy holds the id of the
 * order being processed, and while it is set the buttons are disabled on every card that shares
 * it. Each action clears error and launches its call in scope, which receives the same states.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.acceptQrBody

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Une commande QR du dialogue : infos, choix de table et actions. */
private class QrOrderContent(
    private val order: Repo.QrOrder,
    private val tables: MutableState<List<Repo.TableInfo>>,
    private val picked: SnapshotStateMap<String, String>,
    private val vm: CaisseVm,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
    private val reload: MutableState<Int>
) {

    @Composable
    fun Content() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(order.modeLabel(), color = Navy, fontWeight = FontWeight.Bold)
            // Null fields are dropped, guests appear only for reservations, and the date is left
            // out when startsAt is null; for example, a reservation with name "Nom", no phone and
            // 4 guests gives "Nom · 4 pers.".
            val infos = listOfNotNull(
                order.name,
                order.phone,
                if (order.mode == "reservation") "${order.guests} pers." else null,
                order.startsAt?.let { Dates.parse(it) }?.let { Dates.local(it) }
            ).joinToString(" · ")
            // When every field is missing, the joined string is empty and no line is drawn.
            if (infos.isNotBlank()) Text(infos, fontSize = 13.sp, color = Muted)
            // Référence du paiement Wave déclarée par le client, à contrôler avant d'encaisser.
            if (order.paidRef != null) {
                Text(
                    "Payé par Wave selon le client · réf. ${order.paidRef} · ${Money.fcfa(order.total)} (à vérifier dans Wave avant d'encaisser)",
                    fontSize = 13.sp,
                    color = TealDark
                )
            }
            if (order.items.isNotEmpty()) {
                // Each item reads "quantity × name", and the order total is added once at the end.
                Text(order.items.joinToString(", ") { "${qtyText(it.quantity)} × ${it.name}" } +
                        " · ${Money.fcfa(order.total)}", color = Navy)
            }
            // Pickup orders never get a table, so no chips are shown for them.
            if (order.mode != "pickup") {
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    for (t in tables.value) {
                        // A chip is selected when this order's map entry equals its table id, and
                        // clicking overwrites that entry, so an order keeps at most one table.
                        FilterChip(
                            selected = picked[order.id] == t.id,
                            onClick = { picked[order.id] = t.id },
                            label = { Text(t.label()) },
                            modifier = Modifier.padding(end = 6.dp)
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = {
                        busy.value = order.id
                        error.value = null
                        vm.touch()
                        scope.launch { sendQrOrder(vm, order, picked, onChanged, reload, error, busy) }
                    },
                    enabled = busy.value == null && (order.mode == "pickup" ||
                            picked[order.id] != null || order.mode == "reservation")
                ) {
                    // Every mode other than reservation, pickup included, is sent to the kitchen.
                    val label = when (order.mode) {
                        "reservation" -> "Confirmer la résa"
                        else -> "Envoyer en cuisine"
                    }
                    Text(label)
                }
                // Declining needs no table, only that nothing is busy.
                TextButton(
                    onClick = {
                        busy.value = order.id
                        error.value = null
                        scope.launch { declineQrOrder(vm, order, onChanged, reload, error, busy) }
                    },
                    enabled = busy.value == null
                ) {
                    Text("Décliner", color = Ember)
                }
            }
        }
    }

    private companion object {
        private fun Repo.TableInfo.label(): String {
            return "$name · $area"
        }

        /**
         * The else branch covers table orders and any unknown mode, and shows "?" when no table
         * was requested.
         */
        private fun Repo.QrOrder.modeLabel(): String =
            when (mode) {
                "reservation" -> "Réservation"
                "pickup" -> "À emporter"
                else -> "Table demandée : ${table ?: "?"}"
            }
    }
}

/**
 * Les commandes passées par le menu QR, en attente d'être calées : chacune s'envoie en cuisine
 * (sur la table choisie) ou se décline. [onRefresh] est appelé après chaque traitement.
 */
@Composable
fun QrOrdersDialog(vm: CaisseVm, onRefresh: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val orders = remember { mutableStateOf<List<Repo.QrOrder>?>(null) }
    val tables = remember { mutableStateOf<List<Repo.TableInfo>>(emptyList()) }
    val picked = remember { mutableStateMapOf<String, String>() }
    val busy = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }

    LaunchedEffect(reload.value) {
        try {
            orders.value = vm.repo.qrOrders()
        } catch (e: Exception) {
            error.value = e.message ?: "Commandes QR indisponibles."
        }
    }
    LaunchedEffect(Unit) {
        runCatching { vm.repo.tables() }.onSuccess { tables.value = it }
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Commandes QR") },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState())) {
                error.value?.let { Text(it, color = Danger, modifier = Modifier.padding(bottom = 8.dp)) }
                val list = orders.value
                when {
                    list == null -> if (error.value == null) CircularProgressIndicator(color = Teal)
                    list.isEmpty() -> Text("Aucune commande QR en attente.", color = Muted)
                    else -> list.forEach { o ->
                        key(o.id) {
                            remember(o) {
                                QrOrderContent(o, tables, picked, vm, scope, onRefresh, busy, error, reload)
                            }.Content()
                        }
                        HorizontalDivider(color = Line)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Fermer") } },
    )
}

/** Accepte la commande QR : envoi en cuisine sur la table choisie, ou confirmation de la résa. */
private suspend fun sendQrOrder(
    vm: CaisseVm,
    order: Repo.QrOrder,
    picked: SnapshotStateMap<String, String>,
    onChanged: () -> Unit,
    reload: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<String?>,
) {
    try {
        withContext(Dispatchers.IO) { vm.repo.acceptQrBody(order, picked[order.id]) }
        vm.say(if (order.mode == "reservation") "Réservation confirmée." else "Commande envoyée en cuisine.")
        picked.remove(order.id)
        reload.value++
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Envoi impossible."
    } finally {
        busy.value = null
    }
}

/** Décline la commande QR. */
private suspend fun declineQrOrder(
    vm: CaisseVm,
    order: Repo.QrOrder,
    onChanged: () -> Unit,
    reload: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<String?>,
) {
    try {
        vm.repo.rejectQr(order.id)
        vm.say("Commande déclinée.")
        reload.value++
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Refus impossible."
    } finally {
        busy.value = null
    }
}
