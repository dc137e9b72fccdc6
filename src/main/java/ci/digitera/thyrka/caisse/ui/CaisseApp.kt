/*
 * Root of the till's interface. It follows the order the code sets out: enrolment of the device,
 * the revoked screen, staff login by PIN, opening of a cash session, then the sale screen with the
 * navigation (NavItem) that opens each Panel. The licence verdict (Repo.rights) shows on top, and
 * UpdateGate shows the state of the self-update.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ci.digitera.thyrka.caisse.data.EnrollLink
import ci.digitera.thyrka.caisse.data.Snapshot
import ci.digitera.thyrka.caisse.data.Staff
import ci.digitera.thyrka.caisse.data.enroll

@Composable
fun CaisseApp(vm: CaisseVm = viewModel()) {
    val snapshot by vm.repo.snapshot.collectAsState()
    val rights by vm.repo.rights.collectAsState()
    val revoked by vm.repo.revoked.collectAsState()
    MaterialTheme(colorScheme = darkColorScheme(primary = Teal)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // Le verdict de la licence reste affiché : en rouge tant que la vente est bloquée,
                // en avertissement (échéance, délai de grâce, hors connexion, horloge) sinon.
                if (vm.enrolled) rights.message?.let { Banner(it, if (rights.canSell) Amber else Danger, Modifier.padding(8.dp)) }
                vm.message?.let { Banner(it, TealDark, Modifier.padding(8.dp)) }
                val s = snapshot
                val user = vm.user
                when {
                    !vm.enrolled -> EnrollScreen(vm)
                    revoked -> RevokedScreen(vm)
                    s == null -> RevokedScreen(vm, "Chargement des données du magasin…")
                    user == null -> LoginScreen(vm, s)
                    vm.session == null -> OpenSessionScreen(vm)
                    else -> MainScreen(vm, s, user)
                }
            }
            UpdateGate(vm)
        }
    }
}

/**
 * Enrôlement : le lien donné par le serveur du magasin, puis Repo.enroll. Sans empreinte dans le
 * lien, l'adresse est d'abord sondée (Repo.probe) et l'empreinte présentée est à confirmer.
 * À côté : la création du commerce en ligne (SignupScreen).
 */
@Composable
private fun EnrollScreen(vm: CaisseVm) {
    var link by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var seen by remember { mutableStateOf<String?>(null) }
    var signup by remember { mutableStateOf(false) }
    if (signup) return SignupScreen(vm) { signup = false }
    fun enroll(l: EnrollLink, base: String, fingerprint: String?) = vm.launch {
        error = runCatching { vm.repo.enroll(fingerprint, l.code!!, base) }
            .fold({ vm.onEnrolled(); null }, { it.message ?: "Enrôlement impossible." })
    }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Enrôler cette tablette", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(link, { link = it; seen = null }, label = { Text("Lien d'enrôlement") }, singleLine = true)
        error?.let { Text(it, color = Danger) }
        val l = EnrollLink.parse(link)
        val base = l?.baseUrl
        val fp = seen
        if (fp != null && l != null && base != null) {
            Text("Empreinte du certificat de la caisse : $fp")
            Text("Vérifiez qu'elle est celle affichée par la caisse avant de confirmer.", color = Color.Gray)
            Button(enabled = !vm.busy, onClick = { enroll(l, base, fp) }) { Text("Confirmer et enrôler") }
        } else Button(enabled = !vm.busy, onClick = {
            if (l?.code == null || base == null) { error = "Lien d'enrôlement invalide."; return@Button }
            if (l.fingerprint != null) enroll(l, base, l.fingerprint)
            else vm.launch {
                runCatching { vm.repo.probe(base) }
                    .onSuccess { found -> if (found == null) enroll(l, base, null) else seen = found }
                    .onFailure { error = it.message ?: "Caisse injoignable." }
            }
        }) { Text("Enrôler") }
        OutlinedButton(onClick = { signup = true }) { Text("Créer mon commerce en ligne") }
    }
}

/** Appareil révoqué (ou données absentes) : seule une synchro est proposée. */
@Composable
private fun RevokedScreen(vm: CaisseVm, text: String = "Cet appareil a été révoqué par le magasin.") {
    val sync = remember { RevokedSyncAction(vm) }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(text)
        Button(onClick = { vm.launch { sync() } }) { Text("Synchroniser") }
        OutlinedButton(onClick = { vm.repo.forget()?.let { vm.say(it) } ?: vm.onForgotten() }) { Text("Oublier l'appareil") }
    }
}

/** Connexion : choix de la personne, puis son PIN au clavier (PinDialogKeyHandler). */
@Composable
private fun LoginScreen(vm: CaisseVm, s: Snapshot) {
    var who by remember { mutableStateOf<Staff?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val person = who
        if (person == null) {
            Text("Qui êtes-vous ?", style = MaterialTheme.typography.headlineSmall)
            s.staff.forEach { st -> OutlinedButton(onClick = { who = st; pin.value = ""; error.value = "" }) { Text(st.displayName) } }
        } else {
            val key = remember(person) { PinDialogKeyHandler(vm, busy, error, pin, person) { who = null } }
            Text("${person.displayName} : PIN", style = MaterialTheme.typography.headlineSmall)
            Text("•".repeat(pin.value.length))
            if (error.value.isNotEmpty()) Text(error.value, color = Danger)
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("C", "0", "OK")).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { k -> Button(enabled = !busy.value, onClick = { key(k) }) { Text(k) } }
                }
            }
            OutlinedButton(onClick = { who = null }) { Text("Retour") }
        }
    }
}

/** Ouverture de la caisse avec son fond de caisse. */
@Composable
internal fun OpenSessionScreen(vm: CaisseVm) {
    var float by remember { mutableStateOf("") }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Ouvrir la caisse", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(float, { float = it.filter { c -> c.isDigit() }.take(10) }, label = { Text("Fond de caisse") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        Button(onClick = { vm.openSession(float.toDoubleOrNull() ?: 0.0) }) { Text("Ouvrir") }
        OutlinedButton(onClick = { vm.lock() }) { Text("Verrouiller") }
    }
}

/** Vente et panneaux, ouverts depuis la navigation. */
@Composable
private fun MainScreen(vm: CaisseVm, s: Snapshot, user: Staff) {
    val panel = remember { mutableStateOf(Panel.None) }
    var page by remember { mutableStateOf("vente") }
    val close = { panel.value = Panel.None }
    fun go(p: Panel, to: String = "vente") = NavItem(Icons.Default.List, "", panel.value == p && page == to) { page = to; panel.value = p }
    val nav = listOf(
        go(Panel.None).copy(icon = Icons.Default.ShoppingCart, label = "Vente"),
        go(Panel.None, "tables").copy(icon = Icons.Default.Place, label = "Tables"),
        go(Panel.None, "cuisine").copy(icon = Icons.Default.Star, label = "Cuisine"),
        go(Panel.Sales).copy(label = "Ventes du jour"),
        go(Panel.None, "paiements").copy(icon = Icons.Default.Check, label = "À confirmer"),
        go(Panel.Board).copy(icon = Icons.Default.Face, label = "Suivi"),
        go(Panel.Reservations).copy(icon = Icons.Default.DateRange, label = "Réservations"),
        go(Panel.Deliveries).copy(icon = Icons.AutoMirrored.Filled.Send, label = "Livraisons"),
        go(Panel.Products).copy(icon = Icons.Default.Build, label = "Produits"),
        go(Panel.Stocks).copy(icon = Icons.Default.Home, label = "Stocks"),
        go(Panel.Customers).copy(icon = Icons.Default.Person, label = "Clients"),
        go(Panel.Management).copy(icon = Icons.Default.AccountCircle, label = "Équipe"),
        go(Panel.Sync).copy(icon = Icons.Default.Refresh, label = "Synchro"),
        go(Panel.Printer).copy(icon = Icons.Default.Info, label = "Imprimante"),
        go(Panel.Returns).copy(icon = Icons.Default.Clear, label = "Retours"),
        go(Panel.Cash).copy(icon = Icons.Default.AddCircle, label = "Espèces"),
        go(Panel.Closings).copy(icon = Icons.Default.DateRange, label = "Clôtures (Z)"),
        go(Panel.Reports).copy(label = "Rapports"),
        go(Panel.Attendance).copy(icon = Icons.Default.Person, label = "Pointage"),
        go(Panel.Close).copy(icon = Icons.Default.Warning, label = "Clôture"),
        go(Panel.Settings).copy(icon = Icons.Default.Settings, label = "Réglages"),
        NavItem(Icons.Default.Lock, "Verrouiller", false) { vm.lock() },
    )
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(150.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
            nav.forEach { item ->
                Row(Modifier.clickable(onClick = item.onClick).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(item.icon, null, tint = if (item.selected) Teal else Color.Gray)
                    Text(item.label, color = if (item.selected) Teal else Color.Unspecified)
                }
            }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            when (panel.value) {
                Panel.None -> when (page) {
                    "tables" -> TablesView(vm, s.paymentMethods)
                    "cuisine" -> KitchenView(vm)
                    "paiements" -> PendingPaymentsScreen(vm, s, user)
                    else -> SaleScreen(vm, s, user, panel)
                }
                Panel.Sales -> SalesPanel(vm, close)
                Panel.Sync -> SyncPanel(vm, close)
                Panel.Printer -> PrinterPanel(vm, close)
                Panel.Close -> ClosePanel(vm, close)
                Panel.Settings -> SettingsPanel(vm, close)
                Panel.Products -> ProductsPanel(vm, onClose = close)
                Panel.NewProduct -> ProductsPanel(vm, initiallyCreating = true, onClose = close)
                Panel.Stocks -> StocksScreen(vm, user.can("stock.manage"))
                Panel.Board -> ClientBoardPage(vm, SessionStore.Session(staff = true))
                Panel.Reservations -> ReservationsScreen(vm, user.canSell) { page = "tables"; close() }
                Panel.Deliveries -> DeliveriesScreen(vm, s.paymentMethods)
                Panel.Returns -> ReturnsScreen(vm)
                Panel.Cash -> CashScreen(vm)
                Panel.Closings -> ClosingsScreen(vm)
                Panel.Reports -> ReportsScreen(vm)
                Panel.Attendance -> AttendanceScreen(vm, s)
                Panel.Customers -> CustomersScreen(vm)
                Panel.Management -> TeamScreen(vm)
            }
        }
        vm.lastSale?.let { LastSaleDialog(vm, it) }
    }
}
