/*
 * Builds the cashier's full-screen panels: today's sales, sending status, Bluetooth ticket printer
 * setup, closing the cash register, and tablet settings. Each panel is wrapped in PanelDialog.
 * Panels read data from vm.repo, either once through remember or live through collectAsState on
 * its flows. User choices are written straight into vm.repo.store. Slow work such as sending,
 * printing or closing runs through vm.launch, and its outcome is shown through vm.say or kept in
 * local state. closingRows turns the server's closing response into label/value rows, which feed
 * both the on-screen preview and the printed summary.
 */
package ci.digitera.thyrka.caisse.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.BuildConfig
import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.LocalSale
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.print.Ticket
import org.json.JSONObject

/**
 * Gives every panel the same frame: a ModulePage with the title and actions, and a column weighted
 * 1f inside the page's column so the content gets the height left under the header. That bounded
 * height is what lets the LazyColumn and verticalScroll content below measure correctly.
 */
@Composable
internal fun PanelDialog(
    title: String,
    onClose: () -> Unit,
    actions: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    ModulePage(title, actions = actions) {
        Column(Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}

/**
 * Maps a sale's status string to a badge label and colour. "sent" and "kept" have their own
 * entries; any other value, including an unknown one, falls into "En attente" with a fixed colour.
 */
internal fun statusLabel(s: LocalSale): Pair<String, Color> =
    when (s.status) {
        "sent" -> "Envoyée" to tealDark
        "kept" -> "À vérifier" to danger
        else -> "En attente" to Color(0xFF9A6200)
    }

@Composable
fun SalesPanel(vm: CaisseVm, onClose: () -> Unit) {
    // Has no remember key, so the list is read once each time the panel is shown; sales made or
    // sent while it is open do not appear until it is reopened.
    val sales = remember { vm.repo.todaySales() }
    PanelDialog("Ventes du jour (${sales.size})", onClose) {
        Row {
            Text("Total", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // The total adds every listed sale whatever its status, so pending and kept sales are
            // counted with sent ones.
            Text(Money.fcfa(sales.sumOf { it.total }), fontWeight = FontWeight.Bold)
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        if (sales.isEmpty()) {
            Text("Aucune vente aujourd'hui sur cette tablette.", color = muted)
        }
        LazyColumn {
            // Keying rows by sale key keeps each row's expanded flag tied to its sale rather than
            // to its position. rememberSaveable also keeps that flag across configuration changes.
            items(sales, key = { it.key }) { s ->
                var expanded by rememberSaveable { mutableStateOf(false) }
                val (label, color) = statusLabel(s)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { expanded = !expanded }
                        .padding(vertical = 8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s.number, modifier = Modifier.weight(1f, fill = false), color = navy, fontWeight = FontWeight.SemiBold)
                        Surface(shape = CircleShape, color = color.copy(alpha = 0.15f)) {
                            Text(
                                label,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                color = color,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // Summary line: local time, total units, then payment method labels joined by
                    // commas. For example, lines of 3 and 2 units paid in two methods give "… · 5
                    // art. · A, B".
                    Text(
                        Dates.local(s.occurredAt) +
                            " · " + s.lines.sumOf { it.quantity }.toString() + " art. · " +
                            s.payments.joinToString(", ") { p -> Methods.label(p.method) },
                        color = muted,
                        fontSize = 13.sp,
                    )
                    if (expanded) {
                        s.lines.forEach { line ->
                            Row {
                                Text(
                                    line.quantity.toString() + " × " + line.label,
                                    modifier = Modifier.weight(1f, fill = false),
                                    color = navy,
                                )
                                Text(Money.fcfa(line.total), color = navy)
                            }
                        }
                        // A number starting with "LOCAL-" marks a sale that has no server-assigned
                        // number yet, so the hint is shown only for those sales.
                        if (s.number.startsWith("LOCAL-")) {
                            Text(
                                "Numéro provisoire : le vrai numéro est attribué par le serveur lors de l'envoi.",
                                color = muted,
                                fontSize = 13.sp,
                            )
                        }
                        GhostButton("Réimprimer le ticket", onClick = SalesPrintCallback(vm, s))
                        // Rouvre la vente dans LastSaleDialog (ticket à imprimer ou à envoyer).
                        GhostButton("Ouvrir") { vm.lastSale = s }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
fun SyncPanel(vm: CaisseVm, onClose: () -> Unit) {
    // Both flows are collected as state so the panel recomposes as sending progresses or a new
    // snapshot arrives.
    val sync by vm.repo.sync.collectAsState()
    val snap by vm.repo.snapshot.collectAsState()
    // keptSales() is re-read only when sync.kept changes, which avoids querying on every
    // recomposition.
    val kept = remember(sync.kept) { vm.repo.keptSales() }
    PanelDialog(
        "Envoi des ventes",
        onClose,
        actions = {
            TextButton(
                onClick = { vm.launch { syncNow(vm) } },
                enabled = !sync.syncing,
            ) { SyncButtonContent(vm.repo.sync.collectAsState()) }
        },
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                if (sync.online) "Connexion : en ligne" else "Connexion : hors ligne",
                color = if (sync.online) tealDark else Color(0xFF9A6200),
                fontWeight = FontWeight.SemiBold,
            )
            Text("Ventes en attente d'envoi : ${sync.pending}", color = navy)
            sync.oldestPending?.let { oldest ->
                Text("La plus ancienne : ${Dates.local(oldest)}", color = muted)
            }
            // A lastSync of zero or less is treated as never synchronised.
            Text(
                "Dernière synchronisation : " +
                    if (sync.lastSync > 0) Dates.local(sync.lastSync) else "jamais",
                color = muted,
            )
            sync.error?.let { Text("Dernier problème : $it", color = muted, fontSize = 13.sp) }
            Text(
                "Les ventes restent sur la tablette tant que le serveur ne les a pas reçues. " +
                    "Un renvoi ne crée jamais de doublon.",
                color = muted,
                fontSize = 13.sp,
            )
            // The banner uses the snapshot's rejectedSales count and appears only when that count
            // is positive. The detailed list below comes separately from keptSales().
            snap?.let { s ->
                if (s.rejectedSales > 0) {
                    Banner(
                        "${s.rejectedSales} vente(s) de cette tablette à vérifier par le " +
                            "responsable dans la caisse (Paramètres › Tablettes).",
                        danger,
                    )
                }
            }
            if (kept.isNotEmpty()) {
                Text(
                    "Refusées par le serveur (gardées pour vérification) :",
                    modifier = Modifier.padding(top = 8.dp),
                    color = danger,
                    fontWeight = FontWeight.Bold,
                )
                kept.forEach { k ->
                    Text(
                        "${Dates.local(k.occurredAt)} · ${k.number} · ${Money.fcfa(k.total)}",
                        color = navy,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A kept sale with no error message still takes a line, showing an empty
                    // string.
                    Text(k.error ?: "", color = danger, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
fun PrinterPanel(vm: CaisseVm, onClose: () -> Unit) {
    val context = LocalContext.current
    // Each device is stored as an address/name pair; the address is what gets persisted as the
    // chosen printer.
    var devices by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Width, auto-print and the chosen address start from the store and are mirrored in local
    // state so the chips, switch and "Choisie" mark recompose. Every change is written to both the
    // local state and the store.
    var width by remember { mutableStateOf(vm.repo.store.paperWidth) }
    var autoPrint by remember { mutableStateOf(vm.repo.store.autoPrint) }
    var chosen by remember { mutableStateOf(vm.repo.store.printerAddress) }

    // Reads the bonded devices from vm.printer.bonded(), which returns a JSON object with "ok",
    // and either "error" or "devices". On failure only the error is set and the previous device
    // list stays. An empty list becomes a pairing hint instead of an error from the printer.
    fun load() {
        val res = vm.printer.bonded()
        if (!res.optBoolean("ok")) {
            error = res.optString("error")
            return
        }
        val arr = res.getJSONArray("devices")
        // "address" is read with getString and throws if it is missing; "name" is read with
        // optString and may be empty.
        devices = (0 until arr.length()).map {
            val d = arr.getJSONObject(it)
            d.getString("address") to d.optString("name")
        }
        error = if (devices.isEmpty())
            "Aucun appareil jumelé : jumelez l'imprimante dans Paramètres Android › Bluetooth."
        else null
    }

    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) load() else error = "Autorisez « Appareils à proximité » pour utiliser l'imprimante Bluetooth."
    }
    // Runs once when the panel first composes. On API 31 and above, BLUETOOTH_CONNECT must be
    // granted before bonded devices can be listed, so the permission is requested first and the
    // launcher callback calls load() or sets an error. Older versions load directly.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else load()
    }

    PanelDialog(
        "Imprimante de ticket",
        onClose,
        actions = {
            TextButton(onClick = {
                runCatching { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
            }) { Text("Jumeler") }
        },
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            error?.let { Text(it, color = danger) }
            devices.forEach { (address, name) ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Choosing a row persists both address and name at once; the name is later
                        // printed on the test ticket.
                        chosen = address
                        vm.repo.store.printerAddress = address
                        vm.repo.store.printerName = name
                    }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(name, color = navy, fontWeight = FontWeight.SemiBold)
                        Text(address, color = muted, fontSize = 12.sp)
                    }
                    if (chosen == address) Text("Choisie", color = tealDark, fontWeight = FontWeight.Bold)
                }
            }
            HorizontalDivider()
            Text("Largeur du rouleau", color = navy, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only 58 mm and 80 mm are offered. The chosen width drives Ticket.columns, which
                // sizes the divider line of the test ticket.
                FilterChip(
                    selected = width == 58,
                    onClick = { width = 58; vm.repo.store.paperWidth = 58 },
                    label = { Text("58 mm") },
                )
                FilterChip(
                    selected = width == 80,
                    onClick = { width = 80; vm.repo.store.paperWidth = 80 },
                    label = { Text("80 mm") },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Imprimer le ticket après chaque vente", modifier = Modifier.weight(1f), color = navy)
                Switch(checked = autoPrint, onCheckedChange = {
                    autoPrint = it
                    vm.repo.store.autoPrint = it
                })
            }
            // The test ticket is available only once a printer address is chosen, either from the
            // store or from a tap in this panel.
            BigButton(
                "Ticket d'essai",
                modifier = Modifier.fillMaxWidth(),
                enabled = chosen != null,
            ) {
                // Falls back to "THYRKA" when there is no snapshot or no shop name.
                val shop = vm.repo.snapshot.value?.shop?.name ?: "THYRKA"
                // Lines are built with the current width's column count and handed to
                // PrinterTestPrintAction. The accented characters line lets the cashier check how
                // the printer renders them.
                val lines = listOf(
                    "## $shop",
                    "#c Ticket d'essai",
                    "-".repeat(Ticket.columns(width)),
                    "Imprimante : ${vm.repo.store.printerName ?: ""}",
                    "Accents : é è à ç ô û",
                    Dates.local(System.currentTimeMillis()),
                    "",
                    "#c THYRKA Caisse",
                )
                vm.launch { PrinterTestPrintAction(vm, lines)() }
            }
            HorizontalDivider()
            FailedPrints(vm)
        }
    }
}

@Composable
fun ClosePanel(vm: CaisseVm, onClose: () -> Unit) {
    // Without an open session or a logged-in user there is nothing to close. The panel calls
    // onClose and returns from composition without drawing anything.
    val session = vm.session ?: run {
        onClose()
        return
    }
    val user = vm.user ?: run {
        onClose()
        return
    }
    // Per-method totals for this session are computed once when the panel opens.
    val totals = remember { vm.repo.sessionTotals(session.id) }
    var counted by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<JSONObject?>(null) }

    PanelDialog("Fermer la caisse", onClose) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (result == null) {
                Text(
                    "Ouverte le ${Dates.local(session.openedAt)} · fonds ${Money.fcfa(session.openingFloat)}",
                    color = muted,
                )
                totals.forEach { (method, amount) ->
                    Row {
                        Text(Methods.label(method), modifier = Modifier.weight(1f), color = navy)
                        Text(Money.fcfa(amount), color = navy, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Billetage reports the counted cash sum, which is rounded to whole francs. For
                // example, 12500.4 becomes "12500". A sum of zero or less clears the field, which
                // disables the close button.
                Billetage { sum ->
                    counted = if (sum > 0) Math.round(sum).toString() else ""
                }
                OutlinedTextField(
                    value = counted,
                    onValueChange = { counted = it.filter { c -> c.isDigit() }.take(10) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Espèces comptées (FCFA)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(300) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Note (facultatif)") },
                )
                Text(
                    "La fermeture se fait en ligne, une fois toutes les ventes envoyées.",
                    color = muted,
                    fontSize = 13.sp,
                )
                error?.let { Text(it, color = danger, fontWeight = FontWeight.SemiBold) }
                BigButton(
                    if (busy) "Fermeture…" else "Fermer la caisse",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = counted.isNotEmpty() && !busy,
                ) {
                    // busy is set before launching so the button is disabled and relabelled during
                    // the request; it is reset after the response whatever the outcome.
                    busy = true
                    error = null
                    vm.launch {
                        val res = try { vm.repo.closeSession(
                            user, session, counted.toDoubleOrNull() ?: 0.0, note.takeIf(String::isNotBlank),
                        ) } catch (e: Exception) {
                            // The till refuses while its opening or some sales are unsent, with a
                            // message for the user; the server may also be out of reach.
                            error = e.message ?: "Fermeture impossible."; busy = false; return@launch
                        }
                        // Closing counts as successful only when status is "closed" and "error" is
                        // absent or JSON null. Otherwise the server's error is shown, or the
                        // default message when the server sends none.
                        if (res.optString("status") == "closed" && res.isNull("error")) {
                            result = res
                        } else {
                            error = res.optString("error", "Fermeture impossible pour le moment.")
                        }
                        busy = false
                    }
                }
            } else {
                // Once result is set, the form is replaced by the summary. The same rows feed both
                // the on-screen preview and the printed ticket.
                val rows = closingRows(result!!)
                // A row with an empty value is shown as its label alone. The preview always uses
                // 40 columns, while printing uses Ticket.columns for the stored paper width.
                val preview = Ticket.preview(rows.map { (k, v) -> if (v.isEmpty()) k else "$k : $v" }, 40)
                Text(preview, color = navy, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                BigButton("Imprimer le récapitulatif", modifier = Modifier.fillMaxWidth()) {
                    // When the snapshot has no shop, the print button does nothing and shows no
                    // message.
                    vm.repo.snapshot.value?.shop?.let { shop ->
                        val lines = Ticket.closingLines(
                            shop, "Fermeture de caisse", rows,
                            Ticket.columns(vm.repo.store.paperWidth),
                        )
                        vm.launch { ClosePanelPrintAction(vm, lines)() }
                    }
                }
                // The panel is closed before vm.lock(), so locking happens after this panel has
                // been dismissed.
                GhostButton("Terminer (verrouiller)", modifier = Modifier.fillMaxWidth()) {
                    onClose()
                    vm.lock()
                }
            }
        }
    }
}

/** Lignes du récapitulatif de fermeture, depuis le JSON du serveur. */
private fun closingRows(r: JSONObject): List<Pair<String, String>> {
    // Rows follow a fixed order: register, opener, dates, sale count, total, per-method lines,
    // float, expected and counted cash, then the difference. Register, opener and sale count are
    // always added, even if the server left them out.
    val out = ArrayList<Pair<String, String>>()
    out += "Caisse" to r.optString("cashRegisterName")
    out += "Ouverte par" to r.optString("openedByName")
    // Each date row is added only when Dates.parse accepts the server string.
    Dates.parse(r.optString("openedAt"))?.let { out += "Ouverture" to Dates.local(it) }
    Dates.parse(r.optString("closedAt"))?.let { out += "Fermeture" to Dates.local(it) }
    out += "Ventes" to r.optInt("salesCount").toString()
    // Returns null for a key that is absent or JSON null, so that row is skipped instead of
    // showing a zero amount.
    fun money(key: String): String? =
        if (!r.isNull(key) && r.has(key)) Money.fcfa(r.optDouble(key)) else null
    money("salesTotal")?.let { out += "Total des ventes" to it }
    r.optJSONArray("payments")?.let { arr ->
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            // Method lines are indented by two spaces under the total. The amount comes from
            // "total" and falls back to "amount" when "total" is missing.
            out += "  " + Methods.label(p.optString("method")) to
                Money.fcfa(p.optDouble("total", p.optDouble("amount")))
        }
    }
    money("openingFloat")?.let { out += "Fonds de caisse" to it }
    money("expectedCash")?.let { out += "Espèces attendues" to it }
    money("countedCash")?.let { out += "Espèces comptées" to it }
    money("difference")?.let { out += "Écart" to it }
    return out
}

@Composable
fun SettingsPanel(vm: CaisseVm, onClose: () -> Unit) {
    val store = vm.repo.store
    val snap by vm.repo.snapshot.collectAsState()
    var confirm by remember { mutableStateOf(false) }
    PanelDialog("Tablette et sécurité", onClose) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Missing store values are shown as empty text after the label.
            Text("Tablette : ${store.deviceName ?: ""}", color = navy, fontWeight = FontWeight.SemiBold)
            Text("Établissement : ${store.establishmentName ?: ""}", color = navy)
            Text("Caisse : ${store.baseUrl ?: ""}", color = muted)
            Text(
                "Formule : ${snap?.license?.planName ?: ""} — ${snap?.license?.message ?: ""}",
                color = muted,
                fontSize = 13.sp,
            )
            Text("Version de l'application : ${BuildConfig.VERSION_NAME}", color = muted)
            Spacer(Modifier.height(6.dp))
            Text(
                "Sécurité : les ventes et les codes PIN sont chiffrés sur la tablette ; " +
                    "elle se verrouille après 10 minutes sans activité. Tablette perdue : le " +
                    "responsable la révoque dans la caisse (Paramètres › Sécurité).",
                color = muted,
                fontSize = 13.sp,
            )
            val u = vm.user
            // Removing the tablet's enrolment is offered only to a logged-in user holding the
            // "establishment.manage" right.
            if (u != null && u.can("establishment.manage")) {
                Spacer(Modifier.height(8.dp))
                GhostButton("Retirer l'inscription de cette tablette", modifier = Modifier.fillMaxWidth()) { confirm = true }
            }
        }
    }
    // The confirmation dialog is drawn outside PanelDialog and is driven only by the confirm flag.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    val refusal = vm.repo.forget()
                    if (refusal != null) vm.say(refusal) else {
                        onClose()
                        vm.onForgotten()
                    }
                }) { Text("Confirmer") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Annuler") } },
            title = { Text("Retirer cette tablette ?") },
            text = {
                Text(
                    "Les ventes non envoyées resteront gardées sur la tablette, mais l'appareil " +
                        "devra être inscrit de nouveau pour se reconnecter à la caisse.",
                    color = navy,
                )
            },
        )
    }
}

/** Billetage : nombre de billets et pièces par valeur ; [onSum] reçoit le total compté à chaque saisie. */
@Composable
private fun Billetage(onSum: (Double) -> Unit) {
    val values = listOf(10000, 5000, 2000, 1000, 500, 250, 200, 100, 50, 25, 10, 5)
    val counts = remember { mutableStateListOf(*Array(values.size) { "" }) }
    Text("Billetage", fontWeight = FontWeight.SemiBold)
    values.chunked(4).forEachIndexed { row, part ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            part.forEachIndexed { col, v ->
                val i = row * 4 + col
                OutlinedTextField(
                    value = counts[i],
                    onValueChange = { t ->
                        counts[i] = t.filter { it.isDigit() }.take(5)
                        onSum(values.indices.sumOf { k -> values[k] * (counts[k].toDoubleOrNull() ?: 0.0) })
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("× $v") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        }
    }
}
