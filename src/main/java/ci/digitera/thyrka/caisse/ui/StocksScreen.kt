/*
 * Renders the stock screen: a title row of tab chips, an offline banner and an error banner, then
 * a body chosen by the current tab. All state lives in remembered values here, and child views
 * change it only through the callbacks passed to them. The receptions, orders, suppliers and
 * transfers tabs render without the item list. The count and levels tabs need a non-null list and
 * otherwise show a spinner, or nothing under the error banner. The manage flag adds the inventory
 * and receptions chips and is passed on to child views.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Repo

// ═════════════════════ STOCKS ════════════════════════════════════════════════

@Composable
internal fun StocksScreen(vm: CaisseVm, manage: Boolean = false) {
    // Tabs are plain string keys. A chip sets the key, and the when block below matches on the
    // same key.
    var tab by remember { mutableStateOf("levels") }              // levels | count | receive | orders | suppliers | transfers
    var error by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<Repo.StockItem>?>(null) }
    // Incremented by the receptions, transfers and count callbacks.
    var reload by remember { mutableStateOf(0) }
    // Set when a supplier is picked and cleared by the orders view's callback, so the
    // pre-selection is handed over only once.
    var orderFor by remember { mutableStateOf<String?>(null) }    // pré-sélection fournisseur
    var filter by remember { mutableStateOf("all") }
    var search by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Repo.StockItem?>(null) } // article sélectionné

    // Chargement des niveaux, repris à chaque incrément de reload.
    LaunchedEffect(reload) {
        try {
            items = vm.repo.stockBalances(); error = null
        } catch (e: Exception) {
            error = e.message ?: "Stocks indisponibles."
        }
    }

    Column(Modifier.fillMaxSize()) {
        // ── barre d'onglets : Niveaux / Inventaire / Réceptions / Commandes / Fournisseurs / Transferts ──
        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 18.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Stocks", color = Navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(16.dp))
            // The weight gives the chips the width left after the title, and they scroll sideways
            // instead of overflowing.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                TabChip("Niveaux", tab == "levels") { tab = "levels" }
                // Without manage these chips are hidden, so the count and receive tabs cannot be
                // chosen.
                if (manage) TabChip("Inventaire", tab == "count") { tab = "count" }
                if (manage) TabChip("Réceptions", tab == "receive") { tab = "receive" }
                TabChip("Commandes", tab == "orders") { tab = "orders" }
                TabChip("Fournisseurs", tab == "suppliers") { tab = "suppliers" }
                TabChip("Transferts", tab == "transfers") { tab = "transfers" }
            }
        }
        // The banner only informs: the tabs and body below still render.
        if (vm.loggedOffline) {
            Banner("Connecté sans Internet : verrouillez puis reconnectez-vous avec Internet pour voir et modifier les stocks.",
                modifier = Modifier.padding(12.dp))
        }
        error?.let { Banner(it, Danger, Modifier.padding(12.dp)) }

        // Copied into a local val so the null check below can smart-cast it, which a delegated
        // state var does not allow.
        val list = items
        // Branch order matters: the tab-only views come before the null check so they never wait
        // on the list, and count comes after it because it needs the list.
        when {
            tab == "receive" -> ReceptionsView(vm) { reload++ }
            tab == "orders" -> PurchaseOrdersView(vm, manage, orderFor) { orderFor = null }
            // For example, picking supplier "S1" sets orderFor to "S1" and switches to the orders
            // tab, which receives "S1".
            tab == "suppliers" -> SuppliersView(vm, manage) { id -> orderFor = id; tab = "orders" }
            tab == "transfers" -> TransfersView(vm, manage) { reload++ }
            list == null -> {
                // En chargement / erreur — la bannière d'erreur est déjà visible au-dessus.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // With an error set, the box stays empty and the banner above carries the
                    // message.
                    if (error == null) CircularProgressIndicator(color = Teal)
                }
            }
            // A finished count bumps reload and returns to the levels tab.
            tab == "count" -> CountView(vm, list) { reload++; tab = "levels" }
            else -> LevelsView(list, filter, { filter = it }, search, { search = it }) { selected = it }
        }
    }
    selected?.let { StockItemDialog(vm, it) { selected = null } }
}
