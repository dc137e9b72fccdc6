/*
 * Holds composable content as top-level lambda values, created once when the file is initialized
 * and reused by every caller that passes them into a layout slot. Lambdas with a RowScope receiver
 * fill row-based slots such as button contents. Lambdas with a LazyItemScope receiver are emitted
 * as items of a lazy list, such as the pending-items header and the empty-order placeholder. The
 * inline lambdas each draw one Text label, styled with TealDark or Muted.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.CartLine
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.OptChoice
import ci.digitera.thyrka.caisse.data.Payment
import ci.digitera.thyrka.caisse.data.Product
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.addToTableBody
import ci.digitera.thyrka.caisse.print.Ticket
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Built by a single call to buildSendToKitchenLabel during initialization, as billLabel and
 * payLabel are built from their own functions.
 */
internal val sendToKitchenLabel: @Composable RowScope.() -> Unit = buildSendToKitchenLabel()

internal val billLabel: @Composable RowScope.() -> Unit = buildBillLabel()

internal val payLabel: @Composable RowScope.() -> Unit = buildPayLabel()

/**
 * Built from buildSentLinesHeader, as sentLinesGap is from buildSentLinesGap. Its LazyItemScope
 * receiver means it can be invoked only inside a lazy list item block.
 */
internal val sentLinesHeader: @Composable LazyItemScope.() -> Unit = buildSentLinesHeader()

internal val sentLinesGap: @Composable LazyItemScope.() -> Unit = buildSentLinesGap()

// Header of the items still waiting to be sent
internal val pendingHeader: @Composable LazyItemScope.() -> Unit = {
    Text("\u00c0 envoyer", color = TealDark, fontWeight = FontWeight.Bold)
}

// Quantity decrement button label
internal val decrementLabel: @Composable RowScope.() -> Unit = {
    Text("\u2212", fontSize = 20.sp)
}

// Quantity increment button label
internal val incrementLabel: @Composable RowScope.() -> Unit = {
    Text("+", fontSize = 20.sp)
}

// Placeholder shown while the order is empty
internal val emptyOrderPlaceholder: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Touchez les produits \u00e0 gauche pour prendre la commande.",
        modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
        color = Muted,
        textAlign = TextAlign.Center
    )
}

// Send-to-kitchen button label
private fun buildSendToKitchenLabel(): @Composable RowScope.() -> Unit = {
    Text("Envoyer en cuisine")
}

// Bill button label
private fun buildBillLabel(): @Composable RowScope.() -> Unit = {
    Text("Addition")
}

// Payment button label
private fun buildPayLabel(): @Composable RowScope.() -> Unit = {
    Text("Encaisser")
}

// Header of the lines already sent
private fun buildSentLinesHeader(): @Composable LazyItemScope.() -> Unit = {
    Text("Commande en cours", fontWeight = FontWeight.ExtraBold, fontSize = 17.sp, color = Navy)
}

// Gap between the sent lines and the items still to send
private fun buildSentLinesGap(): @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
}

/**
 * Le menu QR est ouvert quand la licence de l'établissement comporte cette fonction ; sans
 * catalogue chargé, il est considéré comme fermé.
 */
internal fun qrMenu(vm: CaisseVm): Boolean = vm.repo.snapshot.value?.has("qr_menu") == true

/*
 * Shows the dining-room floor plan as a grid of table tiles and switches to a single table's order
 * screen when a tile is tapped. TablesView polls the repository for tables every 10 seconds and
 * for the count of pending QR orders every 20 seconds. Both polls stop while a table is open and
 * restart when it closes. TableOrderView keeps unsent cart lines locally, sends them with
 * addToTable, and can request the bill and print it. It also offers transfer or split of the
 * order, and takes payment either for one share of a split bill or for the whole remaining amount.
 */

/**
 * Plan de salle : les tables en grille, colorées selon leur état (libre / occupée / addition),
 * groupées par zone. Un tap ouvre la table pour y servir sa commande.
 */
@Composable
fun TablesView(vm: CaisseVm, methods: List<String>) {
    // Null means the first load has not finished yet; an empty list means the server has no
    // tables.
    var tables by remember { mutableStateOf<List<Repo.TableInfo>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<Repo.TableInfo?>(null) }
    // Incrementing tick changes a key of both LaunchedEffects, so each effect is cancelled and
    // restarted, which reloads at once instead of waiting for the next poll.
    var tick by remember { mutableStateOf(0) }

    // Opening a table also changes the keys, so the running polling loop is cancelled and the new
    // run returns at once; polling resumes only when open goes back to null.
    LaunchedEffect(tick, open) {
        if (open != null) return@LaunchedEffect
        while (true) {
            try {
                tables = vm.repo.tables()
                error = null
            } catch (e: Exception) {
                // On failure the previously loaded tables stay on screen and only the banner text
                // changes; the next successful poll clears it.
                error = e.message ?: "Plan de salle indisponible."
            }
            delay(10_000)
        }
    }

    // Commandes QR en attente.
    var qrCount by remember { mutableStateOf(0) }
    var qrDialog by remember { mutableStateOf(false) }

    // Compteur discret des commandes à caler — rafraîchi plus lentement que le plan de salle.
    LaunchedEffect(tick, open) {
        // When qrMenu(vm) is false no loop runs, so qrCount stays at 0 and the QR button is not
        // shown.
        if (open != null || !qrMenu(vm)) return@LaunchedEffect
        while (true) {
            // A failed fetch keeps the last known count rather than resetting it to zero.
            qrCount = runCatching { vm.repo.qrOrders().size }.getOrDefault(qrCount)
            delay(20_000)
        }
    }

    // Copies the state into a local val so that the null check smart-casts for the call below.
    val current = open
    if (current != null) {
        TableOrderView(vm, current, methods) {
            open = null
            // Closing the order view bumps tick so the floor plan reloads immediately and reflects
            // what was sent or paid.
            tick++
        }
        return
    }

    // The first callback only bumps tick, which reloads tables and the QR count while the dialog
    // stays open.
    if (qrDialog) {
        // Fermer la liste rafraîchit aussi les tables.
        QrOrdersDialog(vm, { tick++ }, {
            qrDialog = false
            tick++
        })
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        // The banner sits above whatever content is shown, so stale tables stay visible with the
        // error above them.
        error?.let { Banner(it, danger, Modifier.padding(bottom = 8.dp)) }
        val list = tables
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // After a failed first load the spinner is hidden and only the banner remains.
                if (error == null) CircularProgressIndicator(color = teal)
            }
            list.isEmpty() -> Text(
                "Aucune table : créez le plan de salle dans la caisse (Paramètres › Tables).",
                color = muted
            )
            else -> {
                // Légende des couleurs, et la porte d'entrée des commandes QR.
                Row(
                    Modifier.padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // These three colours must match the ones returned by tableColor, or the
                    // legend will not describe the tiles.
                    Legend("Libre", Color(0xFFE6F8F4))
                    Legend("Occupée", Color(0xFFFFF4E0))
                    Legend("Addition", Color(0xFFE8EEFF))
                    Spacer(Modifier.weight(1f))
                    if (qrMenu(vm)) {
                        TextButton(onClick = { qrDialog = true }) {
                            Text(
                                if (qrCount > 0) "Commandes QR ($qrCount)" else "Commandes QR",
                                color = if (qrCount > 0) danger else navy,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // groupBy keeps areas in the order they first appear in the list, and each
                    // area gets a header that spans the full grid row.
                    list.groupBy { it.area }.forEach { (area, group) ->
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                area,
                                color = muted,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                        }
                        // Tiles are keyed by table id, so ids must be unique across all areas; a
                        // repeated key makes the lazy grid throw.
                        items(group, key = { it.id }) { table ->
                            TableTile(table) { open = table }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Legend(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.width(14.dp).height(14.dp).clip(RoundedCornerShape(4.dp)).background(color)
                .border(1.dp, line, RoundedCornerShape(4.dp))
        )
        Spacer(Modifier.width(6.dp))
        Text(label, color = muted, fontSize = 13.sp)
    }
}

/**
 * A table with no order is free, even if it has a reservation. An order in status "bill" or
 * "bill_requested" is shown as billed, and any other status counts as occupied.
 */
private fun tableColor(t: Repo.TableInfo): Color = when {
    t.orderId == null -> Color(0xFFE6F8F4)
    t.status == "bill" || t.status == "bill_requested" -> Color(0xFFE8EEFF)
    else -> Color(0xFFFFF4E0)
}

@Composable
internal fun TableTile(t: Repo.TableInfo, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // The border and the clip use the same 16 dp radius as the Surface shape, and the clip comes
    // before clickable so the press ripple stays inside the rounded corners.
    Surface(
        modifier = Modifier
            .height(112.dp)
            .border(1.dp, line, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = shape,
        color = tableColor(t)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    t.name, Modifier.weight(1f),
                    color = navy, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold
                )
                Text("${t.capacity} pl.", color = muted, fontSize = 12.sp)
            }
            if (t.orderId == null) {
                // A free table shows its reservation text when there is one, otherwise "Libre".
                val label = t.reservation?.let { "Réservée : $it" } ?: "Libre"
                Text(label, color = tealDark, fontWeight = FontWeight.SemiBold)
            } else {
                // Shows the amount still due, for example total 12000 and paid 5000 displays
                // Money.fcfa(7000).
                Text(Money.fcfa(t.total - t.paid), color = navy, fontWeight = FontWeight.Bold)
                // Null parts are dropped, so the line can be just the waiter, just "2 prêt(s)",
                // both joined by " · ", or empty.
                val detail = listOfNotNull(
                    t.waiter,
                    if (t.ready > 0) "${t.ready} prêt(s)" else null
                ).joinToString(" · ")
                Text(detail, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Une table ouverte : la commande en cours, l'envoi en cuisine, la mise à l'addition
 * et l'encaissement.
 */
@Composable
fun TableOrderView(vm: CaisseVm, table: Repo.TableInfo, methods: List<String>, onBack: () -> Unit) {
    // The catalog below is drawn only once this snapshot is non-null.
    val snap by vm.repo.snapshot.collectAsState()
    var order by remember { mutableStateOf<Repo.OrderInfo?>(null) }
    // pending holds lines added on this screen but not yet sent; uid gives each new line a local
    // id starting at 1.
    val pending = remember { mutableStateListOf<CartLine>() }
    var uid by remember { mutableStateOf(1L) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var options by remember { mutableStateOf<Product?>(null) }
    var paying by remember { mutableStateOf(false) }
    // La table, mise à jour avec l'addition créée au premier envoi.
    var current by remember { mutableStateOf(table) }
    var transfer by remember { mutableStateOf(false) }
    var split by remember { mutableStateOf(false) }
    // Encaissement de la part choisie dans la modale de scission.
    var payment by remember { mutableStateOf<Triple<Repo.OrderInfo, List<String>, Double>?>(null) }

    // The order is loaded once, from the table passed in; a free table leaves order null until the
    // first send.
    LaunchedEffect(Unit) {
        val id = table.orderId ?: return@LaunchedEffect
        try {
            order = vm.repo.order(id)
        } catch (e: Exception) {
            error = e.message
        }
    }

    // A tap merges into an existing pending line only when both the product id and the choices
    // list are equal. Tapping a plain product twice gives one line of quantity 2.0, while the same
    // product with different options gives separate lines.
    fun addProduct(product: Product, choices: List<OptChoice> = emptyList()) {
        vm.touch()
        val idx = pending.indexOfFirst { it.product.id == product.id && it.choices == choices }
        if (idx >= 0) pending[idx] = pending[idx].copy(quantity = pending[idx].quantity + 1)
        else pending.add(CartLine(uid++, product, 1.0, choices))
    }

    // A sold-out product is refused with a message, and a product with options opens the options
    // dialog before anything is added.
    fun tap(product: Product) {
        when {
            product.soldOut -> vm.say("« ${product.name} » est épuisé.")
            product.options.isNotEmpty() -> options = product
            else -> addProduct(product)
        }
    }

    // Sends a copy of the pending lines against current, which carries the order id and version
    // after the first send, so later sends add to the same order.
    fun send() {
        busy = true; error = null
        vm.launch {
            try {
                val o = withContext(Dispatchers.IO) { vm.repo.addToTableBody(current, null, pending.toList()) }
                order = o
                // Pending lines are cleared only after a successful send; on failure they stay so
                // the user can retry.
                pending.clear()
                // Reporte l'addition (et sa version) sur la table.
                current = current.copy(orderId = o.id, orderVersion = o.version)
            } catch (e: Exception) {
                error = e.message ?: "Envoi impossible."
            }
            // busy is reset on both success and failure, which re-enables the action buttons.
            busy = false
        }
    }

    // Requires a loaded order; the button is disabled otherwise.
    fun bill() {
        val o = order ?: return
        busy = true; error = null
        vm.launch {
            try {
                // If the bill request fails, the order is reloaded instead. The error banner then
                // appears only if that reload also fails.
                val updated = runCatching { vm.repo.requestBill(o) }.getOrElse { vm.repo.order(o.id) }
                order = updated
                // Ticket d'addition, si la boutique est connue.
                vm.repo.snapshot.value?.shop?.let { shop ->
                    val lines = updated.lines.filter { !it.paid }.map { Triple(it.name, it.quantity, it.total) }
                    // The column count comes from the stored paper width; a non-null result of
                    // printBytes is shown to the user as a message.
                    vm.printBytes(Ticket.escpos(Ticket.billLines(shop, table.name, updated.number, lines, updated.remaining, Ticket.columns(vm.repo.store.paperWidth))))?.let { vm.say(it) }
                }
            } catch (e: Exception) {
                error = e.message
            }
            busy = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        // En-tête : table, commande, actions d'addition.
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onBack) { Text("‹ Plan de salle", color = teal) }
            Column(Modifier.weight(1f)) {
                // Une livraison affiche son nom seul.
                Text(
                    if (table.area == "Livraison") table.name else "Table ${table.name}",
                    color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
                // The subtitle shows the order number followed by " · waiter" when a waiter is
                // set, or "Nouvelle commande" before the first send.
                Text(
                    order?.let { "${it.number}" + (it.waiter?.let { w -> " · $w" } ?: "") } ?: "Nouvelle commande",
                    color = muted, fontSize = 13.sp
                )
            }
            if (busy) CircularProgressIndicator(Modifier.width(24.dp).height(24.dp), color = teal)
            // Transférer / scinder : seulement sur une addition restant due, sans lignes en
            // attente d'envoi.
            order?.let { saved ->
                if (!busy && pending.isEmpty() && saved.remaining > 0) {
                    // Transfer is offered only when the table has a non-empty id.
                    if (table.id.isNotEmpty()) {
                        TextButton(onClick = { transfer = true }) { Text("Transférer la commande…") }
                    }
                    // Splitting needs something to divide: at least two unpaid lines, or one
                    // unpaid line with quantity above 1. A single unpaid line of quantity 1 hides
                    // the button.
                    val wholeLines = saved.lines.count { !it.paid }
                    if (wholeLines > 1 || saved.lines.any { !it.paid && it.quantity > 1 }) {
                        TextButton(onClick = { split = true }) { Text("Scinder l'addition…") }
                    }
                }
            }
        }
        error?.let { Banner(it, danger, Modifier.padding(8.dp)) }

        BoxWithConstraints(Modifier.fillMaxSize()) {
            // At 720 dp or more the layout uses the wide catalog and a 380 dp order panel; below
            // that the panel is 300 dp.
            val wide = maxWidth >= 720.dp
            Row(Modifier.fillMaxSize()) {
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // The count shown on a catalog item sums the pending quantities of that
                    // product across all its option variants.
                    snap?.let { data ->
                        Catalog(
                            vm, data.products, data.categories, wide,
                            ::tap,
                            { p: Product -> pending.filter { it.product.id == p.id }.sumOf { it.quantity } }
                        )
                    }
                }
                Surface(
                    Modifier.width(if (wide) 380.dp else 300.dp).fillMaxHeight().border(1.dp, line),
                    color = Color.White
                ) {
                    Column(Modifier.fillMaxSize().padding(12.dp)) {
                        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                            // Lines already sent are listed with their status, followed by the
                            // unsent pending lines in a different colour.
                            order?.lines?.forEach { l ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("${l.quantity} × ${l.name}", Modifier.weight(1f), color = navy)
                                    Text(statusLabel(l.status, l.paid), color = muted, fontSize = 12.sp)
                                }
                            }
                            pending.forEach { c ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("${c.quantity} × ${c.product.name}", Modifier.weight(1f), color = tealDark, fontWeight = FontWeight.SemiBold)
                                    // Comme TableOrderRowItem : une unité de moins, la ligne retirée à 1.
                                    TextButton(onClick = {
                                        val i = pending.indexOf(c)
                                        if (c.quantity > 1.0) pending[i] = c.copy(quantity = c.quantity - 1.0) else pending.removeAt(i)
                                    }, enabled = !busy) { Text("−") }
                                }
                            }
                        }
                        order?.let {
                            Text("Reste : ${Money.fcfa(it.remaining)}", color = navy, fontWeight = FontWeight.Bold)
                        }
                        TextButton(onClick = { send() }, enabled = !busy && pending.isNotEmpty()) {
                            Text("Envoyer en cuisine")
                        }
                        TextButton(onClick = { bill() }, enabled = !busy && order != null) {
                            Text("Addition")
                        }
                        // Payment is offered only when the order still has an amount due.
                        TextButton(onClick = { paying = true }, enabled = !busy && (order?.remaining ?: 0.0) > 0) {
                            Text("Encaisser")
                        }
                    }
                }
            }
        }
    }

    // Les options propres au produit choisi.
    options?.let { product ->
        OptionsDialog(product, { options = null }, { choices: List<OptChoice> ->
            addProduct(product, choices)
            options = null
        })
    }

    // The transfer and split dialogs need a loaded order, so they cannot open before the first
    // send.
    order?.let { saved ->
        // Après un transfert, on quitte la vue.
        if (transfer) TransferDialog(vm, saved, table.id, { target: String? ->
            transfer = false
            vm.say("Commande transférée${target?.let { " : table $it" } ?: ""}.")
            onBack()
        }, { transfer = false })
        // Valider une part ouvre son encaissement.
        if (split) SplitBillDialog(vm, saved, { base: Repo.OrderInfo, ids: List<String>, amount: Double ->
            order = base
            split = false
            payment = Triple(base, ids, amount)
        }, {
            split = false
            // On recharge l'addition à la fermeture.
            vm.launch { runCatching { vm.repo.order(saved.id) }.onSuccess { order = it } }
        })
    }

    // L'encaissement d'une part de l'addition scindée.
    payment?.let { (base, ids, amount) ->
        val paySplit = remember(vm, base, ids, onBack) {
            // Returns null on success or a message on failure, for PaymentDialog. The lambda is
            // remembered per order, line ids and callbacks, so it is not rebuilt on every
            // recomposition.
            val pay: suspend (Payment) -> String? = pay@{ p ->
                val user = vm.user ?: return@pay "Connectez-vous."
                try {
                    // Only the line ids chosen in the split dialog are paid against the base
                    // order.
                    val sale = vm.repo.payOrder(user, vm.session, base, listOf(p), ids)
                    // Automatic printing happens only when it is enabled and a printer address is
                    // stored; the last argument is true for cash payments.
                    if (vm.repo.store.autoPrint && vm.repo.store.printerAddress != null) {
                        vm.print(sale, false, p.method == "cash")
                    }
                    val fresh = runCatching { vm.repo.order(base.id) }.getOrNull()
                    // Anything up to 0.5 left is treated as settled, so a remaining 0.3 closes the
                    // view. A failed reload also leaves the view and records the sale.
                    if (fresh != null && fresh.remaining > 0.5) {
                        order = fresh
                        vm.say("Part encaissée : il reste ${Money.fcfa(fresh.remaining)} à payer.")
                    } else {
                        vm.lastSale = sale
                        onBack()
                    }
                    null
                } catch (e: Exception) {
                    e.message ?: "Encaissement impossible."
                }
            }
            pay
        }
        PaymentDialog(
            amount, methods, busy, paySplit,
            onDismiss = { payment = null }
        )
    }
    // L'encaissement du reste de l'addition.
    if (paying) order?.let { saved ->
        val payAll = remember(vm, saved, onBack) {
            // Pays the whole remaining amount of the current order, then records the sale and
            // returns to the floor plan.
            val pay: suspend (Payment) -> String? = pay@{ p ->
                val user = vm.user ?: return@pay "Connectez-vous."
                try {
                    // Unlike the split payment, no line ids are passed here.
                    val sale = vm.repo.payOrder(user, vm.session, saved, listOf(p))
                    if (vm.repo.store.autoPrint && vm.repo.store.printerAddress != null) {
                        vm.print(sale, false, p.method == "cash")
                    }
                    vm.lastSale = sale
                    onBack()
                    null
                } catch (e: Exception) {
                    e.message ?: "Encaissement impossible."
                }
            }
            pay
        }
        PaymentDialog(
            saved.remaining, methods, busy, payAll,
            onDismiss = { paying = false }
        )
    }
}

/**
 * The paid flag takes priority over status; a "sent" line that is paid reads "Payé". Unknown
 * statuses are shown as their raw text.
 */
private fun statusLabel(status: String, paid: Boolean): String = when {
    paid -> "Payé"
    status == "draft" -> "Pas encore envoyé"
    status == "sent" || status == "preparing" -> "En préparation"
    status == "ready" -> "Prêt"
    status == "served" -> "Servi"
    else -> status
}
