/*
 * Shows the kitchen or bar preparation screen: it fetches one station's lines from the repository,
 * groups them into one card per order, and lets staff advance, acknowledge, print and serve them.
 * KitchenView owns all the state. A LaunchedEffect keyed on station and tick first fetches once
 * and marks everything present as already seen, then reloads every 5 s through load(), which beeps
 * and may auto-print only for unacknowledged "new" lines not seen before. User actions go through
 * act(), which runs one at a time, calls the repository and then reloads. OrderTicket draws one
 * order and reports taps back as callbacks, while nextStatus, statusLabel and statusColor map the
 * API status codes.
 */
package ci.digitera.thyrka.caisse.ui

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Store
import ci.digitera.thyrka.caisse.print.Ticket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Ticket cuisine / bar — une carte PAR COMMANDE (jamais une ligne seule).
// États d'une ligne : À faire → En cours → Prêt. Son cuisine, bouton
// Imprimer, Prêt/Servi.

// États de la ligne (couleurs de la pastille d'état).
private val Waiting = Color(0xFFFFF4E0)   // À faire
private val Cooking = Color(0xFFE8EEFF)   // En cours
/**
 * Also the fallback colour: statusColor returns it for every code other than new and
 * in_preparation, served included.
 */
private val Ready = Color(0xFFE6F8F4)     // Prêt

/**
 * Entry composable for the screen; the chosen station and the auto-print flag start from the store
 * and are written back on every change, so they outlive this composition.
 */
@Composable
fun KitchenView(vm: CaisseVm) {
    val store = vm.repo.store
    var station by remember { mutableStateOf(store.kitchenStation) }
    var autoPrint by remember { mutableStateOf(store.kitchenAutoPrint) }
    // null means nothing has loaded since the last reset (first display, station change or
    // refresh); the screen then shows a spinner or only the error banner, while an empty list
    // shows the idle message instead.
    var items by remember { mutableStateOf<List<Repo.KitchenItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Incrémenté pour FORCER un rechargement immédiat (bouton rafraîchir),
    // sans attendre le prochain battement de 5 s.
    var tick by remember { mutableLongStateOf(0L) }
    // Horloge : remise à l'heure à chaque battement, pour l'âge et la couleur d'urgence.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // ids déjà vus : on ne bippe et surtout ne réimprime que les VRAIS nouveaux.
    val printedIds = remember { HashSet<String>() }
    // Scope for act(); its coroutines are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Son cuisine : un TON bref joué par l'appareil — aucun fichier son à
    // embarquer ; gardé si l'appareil l'accepte, muet sinon.
    val tone = remember {
        // Volume 90 on the notification stream; if the constructor throws, tone is null and every
        // later tone?. call does nothing, so the screen just stays silent.
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90) }.getOrNull()
    }
    // Frees the tone generator when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { tone?.release() } }

    // Builds one kitchen ticket from a group of lines of the same order: the header (station,
    // label, number, waiter) comes from the first line, each line gives quantity, product and
    // notes, and the column count follows the store's paper width. first() throws on an empty
    // list; callers pass groupBy groups, which are never empty. reprint is false for auto-print
    // and true for the card's Imprimer button.
    suspend fun printOrder(list: List<Repo.KitchenItem>, reprint: Boolean) =
        kitchenViewPrintOrder(store, vm, list, reprint)

    // One reload: fetch, beep for lines that newly appeared, record them as seen before anything
    // suspends again, then auto-print them, so a reload started meanwhile by a tap does not print
    // them a second time. Example: printedIds holds {a, b} and the fetch returns new unacked a, b,
    // c, so newIds is [c], one beep sounds, and with auto-print on one ticket is printed for c's
    // order holding only line c, even if a belongs to the same order.
    suspend fun load() {
        try {
            val fresh = vm.repo.kitchen(station)
            val newIds = fresh.filter { !it.acked && it.status == "new" }
                .map { it.id }.filter { it !in printedIds }
            // Bip court (ton 28) pendant 400 ms.
            if (newIds.isNotEmpty() && items != null)
                // items != null keeps this silent while nothing has loaded since the last reset.
                tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
            // Only new, unacknowledged lines are recorded; lines in other states never beep or
            // print anyway, because both checks require status new.
            printedIds += fresh.filter { !it.acked && it.status == "new" }.map { it.id }
            // Impression auto : UNE fiche par commande, et seulement pour les
            // articles NOUVEAUX (pas encore vus dans cette session), déjà marqués
            // ci-dessus.
            if (autoPrint && store.printerAddress != null) {
                // Same set as newIds, but as full items so they can be grouped by order.
                val toPrint = fresh.filter { !it.acked && it.status == "new" }.filter { it.id in newIds }
                // One ticket per order id. A failed print comes back as a message from
                // printBytes and is not retried.
                for ((_, group) in toPrint.groupBy { it.orderId }) {
                    printOrder(group, false)
                }
            }
            items = fresh
            error = null
        } catch (e: Exception) {
            // Disponibilité : l'écran n'a JAMAIS le droit de rester fixe. On
            // affiche la panne et on continue de réessayer (la boucle ci-dessous).
            error = e.message ?: "\u00c9cran de pr\u00e9paration indisponible."
        }
    }

    // Battement : recharge toutes les 5 s.
    LaunchedEffect(station, tick) {
        // Runs on first display and whenever station or tick changes, cancelling the previous
        // loop. Clearing items brings back the spinner. Re-adding every fetched id means a station
        // switch or manual refresh never beeps or prints for lines already present. If this first
        // fetch fails, items stays null and printedIds empty, so the next successful load() stays
        // silent but auto-print treats every unacknowledged new line as unseen.
        items = null; printedIds.clear()
        // Premier chargement : tout ce qui est déjà là compte comme vu —
        // ni bip ni impression.
        runCatching { vm.repo.kitchen(station) }
            .onSuccess { fresh ->
                fresh.forEach { printedIds.add(it.id) }
                items = fresh
                error = null
            }
            .onFailure { error = it.message ?: "\u00c9cran de pr\u00e9paration indisponible." }
        // Never ends on its own; load() catches its own exceptions, so a failed fetch leaves the
        // loop running. nowMs is refreshed before the fetch, so card ages keep advancing even
        // while fetches fail.
        while (true) { delay(5000L); nowMs = System.currentTimeMillis(); load() }
    }

    // Runs a user action; a second tap while busy is ignored, and busy also disables the card
    // buttons and line taps. After the block succeeds the list is reloaded at once instead of
    // waiting for the next beat. A failure of the block is shown through vm.say, and busy is reset
    // in every case.
    fun act(block: suspend () -> Unit) {
        if (busy) return
        busy = true; vm.touch()
        scope.launch { try { block(); load() } catch (e: Exception) {
            vm.say(e.message ?: "Action impossible.") } finally { busy = false } }
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        // Bandeau : station, impression auto, rafraîchir.
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Changing station also changes the LaunchedEffect key, restarting the fetch loop for
            // the new station.
            StationChip("Cuisine", station == "kitchen") { station = "kitchen"; store.kitchenStation = "kitchen" }
            Spacer(Modifier.width(8.dp))
            StationChip("Bar", station == "bar") { station = "bar"; store.kitchenStation = "bar" }
            Spacer(Modifier.weight(1f))
            Text("Imprimer les nouveaux bons", color = Muted, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            // Turning auto-print on without a printer is still allowed and stored, but load()
            // prints nothing until printerAddress is set; the message only warns the user.
            Switch(
                checked = autoPrint,
                onCheckedChange = {
                    autoPrint = it
                    store.kitchenAutoPrint = it
                    if (it && store.printerAddress == null)
                        vm.say("Choisissez d'abord l'imprimante (menu \u203a Imprimante).")
                },
                colors = SwitchDefaults.colors(checkedTrackColor = Teal),
            )
            Spacer(Modifier.width(8.dp))
            // Bumping tick restarts the LaunchedEffect: the list is reset and fetched again, and
            // everything returned counts as already seen.
            TextButton(onClick = { tick++ }) { Text("Actualiser") }
        }

        // The error shows above whatever list was last loaded and is cleared by the next
        // successful fetch.
        error?.let { Banner(it, Danger, Modifier.padding(bottom = 8.dp)) }

        val list = items
        if (list == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // With an error and no list, only the banner shows and the spinner is hidden.
                if (error == null) CircularProgressIndicator(color = Teal)
            }
        } else {
            // Unacknowledged new lines, whatever this session has already seen; this drives the
            // banner here and the thick amber border in OrderTicket.
            val unseen = list.filter { !it.acked && it.status == "new" }
            // Bandeau des commandes pas encore vues en cuisine.
            if (unseen.isNotEmpty()) {
                // Counts orders, not lines: three new lines from two orders show 2.
                val count = unseen.map { it.orderId }.distinct().size
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Amber,
                ) {
                    Row(
                        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "$count nouvelle(s) commande(s) \u00e0 voir",
                            Modifier.weight(1f), color = Color.White,
                            fontWeight = FontWeight.Bold, fontSize = 16.sp,
                        )
                        TextButton(
                            onClick = {
                                act {
                                    // One ackKitchen call per order, one after another; if one
                                    // throws, later orders stay unacknowledged and act() reports
                                    // the error.
                                    unseen.groupBy { it.orderId }.forEach { (_, rows) ->
                                        vm.repo.ackKitchen(rows.map { it.id })
                                    }
                                }
                            },
                            content = {
                                Text("Vu", color = Color.White,
                                    fontWeight = FontWeight.Bold)
                            },
                        )
                    }
                }
            }
            if (list.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (station == "bar") "Rien \u00e0 pr\u00e9parer au bar pour l'instant."
                        else "Rien \u00e0 pr\u00e9parer en cuisine pour l'instant.",
                        color = Muted, fontSize = 18.sp,
                    )
                }
            } else {
                // Une carte par COMMANDE, dans l'ordre d'envoi (plus ancienne
                // d'abord — celle qui attend depuis le plus longtemps en haut).
                val orders = list.groupBy { it.orderId }.values
                    .sortedBy { rows -> rows.minOf { it.sentAt } }
                // Adaptive columns: as many as fit with a minimum width of 300 dp each.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(300.dp),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keyed by order id so a card keeps its identity when orders above it
                    // disappear or move. Ready and Served pass the whole group to
                    // markGroupReady / serveGroup, while a line tap bumps only that line.
                    items(orders, key = { it.first().orderId }) { group ->
                        OrderTicket(
                            list = group,
                            nowMs = nowMs,
                            busy = busy,
                            onBump = { item, next ->
                                act { setKitchenItemStatus(vm, item, next) }
                            },
                            onReady = { act { markGroupReady(vm, group) } },
                            onServed = { act { serveGroup(vm, group) } },
                            onPrint = { act { printOrder(group, true) } },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pill-shaped toggle: when selected it is filled navy with white text, otherwise white with a grey
 * border and navy text; clip keeps the click ripple inside the rounded shape.
 */
@Composable
private fun StationChip(label: String, on: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.border(
            1.dp, if (on) Navy else Line, RoundedCornerShape(50)
        )
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = if (on) Navy else Color.White,
    ) {
        Text(
            label, Modifier.padding(horizontal = 20.dp, vertical = 9.dp),
            color = if (on) Color.White else Navy, fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// new → en cours → prêt → servi (les codes de l'API).
private fun nextStatus(status: String) = when (status) {
    "new" -> "in_preparation"
    "in_preparation" -> "ready"
    else -> "served"
}

// Libellé d'état d'une ligne.
private fun statusLabel(status: String) = when (status) {
    "in_preparation" -> "En cours"
    "new" -> "\u00c0 faire"
    "ready" -> "Pr\u00eat"
    else -> status
}

// Couleur de la pastille d'état d'une ligne.
private fun statusColor(status: String): Color = when (status) {
    "new" -> Waiting
    "in_preparation" -> Cooking
    else -> Ready
}

// Une carte par commande : en-tête (libellé, n° · serveur, âge) + lignes + pied d'action.
@Composable
private fun OrderTicket(
    list: List<Repo.KitchenItem>,
    nowMs: Long,
    busy: Boolean,
    onBump: (Repo.KitchenItem, String) -> Unit,
    onReady: () -> Unit,
    onServed: () -> Unit,
    onPrint: () -> Unit,
) {
    // Header fields come from the first line; grouping guarantees at least one line and a single
    // orderId.
    val first = list.first()
    // Age counts from the oldest line of the order, the same value the grid sorts by.
    val sentAt = list.minOf { it.sentAt }
    // Whole minutes, rounded down; coerceAtLeast(0) stops a sentAt ahead of the device clock from
    // showing a negative age. Example: 16.5 minutes old gives 16, so amber; 25 and above is red,
    // under 15 is dark teal.
    val age = ((nowMs - sentAt) / 60000).coerceAtLeast(0L)
    val urgency = when { age >= 25 -> Danger; age >= 15 -> Amber; else -> TealDark }
    // The footer switches from "Tout est prêt" to the serve button only when every line is ready.
    val allReady = list.all { it.status == "ready" }
    val fresh = list.any { !it.acked && it.status == "new" }
    Surface(
        modifier = Modifier.border(
            if (fresh) 3.dp else 1.dp, if (fresh) Amber else Line, RoundedCornerShape(16.dp)
        ),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(first.label, color = Navy, fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(listOfNotNull(first.orderNumber, first.waiter).joinToString(" \u00b7 "),
                        color = Muted, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Surface(shape = RoundedCornerShape(10.dp), color = urgency) {
                    Text("${age} min", Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = Line)
            // Une ligne : qté | produit + variantes | pastille d'état.
            for (item in list) {
                // A tap advances the line one step through nextStatus: new to in_preparation to
                // ready to served; any other code, served included, also maps to served.
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = !busy) { onBump(item, nextStatus(item.status)) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val q = item.quantity
                    // Whole quantities drop the decimal: 2.0 shows "2 ×", 1.5 shows "1.5 ×".
                    val qtyTxt = (if (q % 1.0 == 0.0) q.toLong().toString() else q.toString()) + " \u00d7"
                    Text(qtyTxt, Modifier.width(52.dp), color = Navy, fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold)
                    Column(Modifier.weight(1f)) {
                        Text(item.product, color = Navy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // Variantes : attirent l'œil en danger — un article « mal lu » en
                        // cuisine, c'est un plat refait.
                        val notes = item.notes?.takeIf { it.isNotBlank() }
                        if (notes != null)
                            Text("\u00bb $notes", color = Danger, fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold)
                    }
                    Surface(shape = RoundedCornerShape(8.dp), color = statusColor(item.status)) {
                        Text(
                            statusLabel(item.status),
                            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            color = Navy, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
            }
            HorizontalDivider(color = Line)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onPrint, enabled = !busy,
                    content = { Text("Imprimer", color = Navy, fontWeight = FontWeight.Bold) })
                Spacer(Modifier.weight(1f))
                if (allReady) {
                    // first.counter picks the hand-over wording, and only the first line's flag is
                    // read.
                    BigButton(if (first.counter) "Remis au client" else "Servi",
                        enabled = !busy, color = Navy, onClick = onServed)
                } else {
                    BigButton("Tout est pr\u00eat", enabled = !busy, onClick = onReady)
                }
            }
            Text("Touchez un article pour le faire avancer.", color = Muted, fontSize = 11.sp)
        }
    }
}

/**
 * Imprime le bon d'une commande : l'en-tête (station, libellé, numéro, serveur) vient de la
 * première ligne, la largeur de colonnes du papier enregistré. Renvoie null ou le message d'erreur.
 */
internal suspend fun kitchenViewPrintOrder(
    store: Store, vm: CaisseVm, list: List<Repo.KitchenItem>, reprint: Boolean,
): String? =
    vm.printBytes(
        Ticket.escpos(
            Ticket.kitchenLines(
                list.first().station, list.first().label, list.first().orderNumber,
                list.first().waiter,
                list.map { Triple(it.quantity, it.product, it.notes) },
                Ticket.columns(store.paperWidth), reprint,
            )
        )
    )

/**
 * Un rechargement de l'écran de préparation, sur les états partagés : bip et impression auto
 * pour les seules lignes nouvelles pas encore vues, mémorisées comme vues avant l'impression.
 */
private suspend fun kitchenViewLoad(
    vm: CaisseVm, tone: ToneGenerator, store: Store, station: MutableState<String>,
    printed: HashSet<String>, items: MutableState<List<Repo.KitchenItem>>,
    autoPrint: MutableState<Boolean>, error: MutableState<String?>,
) {
    try {
        val fresh = vm.repo.kitchen(station.value)
        val unseen = fresh.filter { !it.acked && it.status == "new" }
        val newIds = unseen.map { it.id }.filter { it !in printed }
        if (newIds.isNotEmpty()) tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
        printed += unseen.map { it.id }
        if (autoPrint.value && store.printerAddress != null) {
            for ((_, group) in unseen.filter { it.id in newIds }.groupBy { it.orderId }) {
                kitchenViewPrintOrder(store, vm, group, false)
            }
        }
        items.value = fresh
        error.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "\u00c9cran de pr\u00e9paration indisponible."
    }
}

/**
 * Lance une action de l'écran de préparation, une seule à la fois : [busy] bloque les autres, la
 * liste est rechargée aussitôt après, et un échec est annoncé par vm.say.
 */
internal fun kitchenViewAct(
    vm: CaisseVm, scope: CoroutineScope, busy: MutableState<Boolean>, tone: ToneGenerator,
    store: Store, station: MutableState<String>, printed: HashSet<String>,
    items: MutableState<List<Repo.KitchenItem>>, autoPrint: MutableState<Boolean>,
    error: MutableState<String?>, block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true; vm.touch()
    scope.launch {
        try {
            block()
            kitchenViewLoad(vm, tone, store, station, printed, items, autoPrint, error)
        } catch (e: Exception) {
            vm.say(e.message ?: "Action impossible.")
        } finally {
            busy.value = false
        }
    }
}

/**
 * Les cartes de la grille, une par commande, la plus ancienne d'abord ; [tick] est l'horloge qui
 * donne l'âge des commandes.
 */
internal fun kitchenGridContent(
    list: List<Repo.KitchenItem>, vm: CaisseVm, scope: CoroutineScope, printed: HashSet<String>,
    tone: ToneGenerator, store: Store, tick: MutableLongState, busy: MutableState<Boolean>,
    station: MutableState<String>, items: MutableState<List<Repo.KitchenItem>>,
    autoPrint: MutableState<Boolean>, error: MutableState<String?>, gridScope: LazyGridScope,
) {
    val orders = list.groupBy { it.orderId }.values.sortedBy { rows -> rows.minOf { it.sentAt } }
    gridScope.items(orders, key = { it.first().orderId }) { group ->
        OrderTicket(
            list = group,
            nowMs = tick.longValue,
            busy = busy.value,
            onBump = KitchenItemAction(vm, scope, busy, tone, store, station, printed, items, autoPrint, error),
            onReady = ReadyGroupAction(group, vm, scope, busy, tone, store, station, printed, items, autoPrint, error),
            onServed = ServeGroupAction(group, vm, scope, busy, tone, store, station, printed, items, autoPrint, error),
            onPrint = {
                kitchenViewAct(vm, scope, busy, tone, store, station, printed, items, autoPrint, error) {
                    printGroup(store, vm, group)
                }
            },
        )
    }
}
