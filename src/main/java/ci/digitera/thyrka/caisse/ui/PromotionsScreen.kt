/*
 * The promotions screen, opened from the products screen: the shop's promotions (PromotionItem)
 * and the form that creates or edits one (discount, scope, days, time window), saved through
 * Repo.savePromotion.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ci.digitera.thyrka.caisse.data.Repo

@Composable
internal fun PromotionsScreen(vm: CaisseVm, onClose: () -> Unit) {
    // Incremented after a save to reload the list.
    var reload by remember { mutableStateOf(0) }
    // null means not loaded yet; an empty list means loaded with no promotion.
    var list by remember { mutableStateOf<List<Repo.Promotion>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Held as a MutableState object because it is handed to PromotionItem. A non-null value opens
    // the edit form.
    val editing = remember { mutableStateOf<Repo.Promotion?>(null) }
    var creating by remember { mutableStateOf(false) }
    LaunchedEffect(reload) {
        // On failure the previous list stays and the error banner is shown.
        try { list = vm.repo.promotions(); error = null } catch (e: Exception) { error = e.message ?: "Promotions indisponibles." }
    }
    ModulePage("Promotions", actions = {
        GhostButton("Retour", onClick = onClose)
        BigButton("Nouvelle promotion") { creating = true }
    }) {
        error?.let { Banner(it, Danger, Modifier.padding(vertical = 6.dp)) }
        val l = list
        when {
            // The spinner shows only while nothing is loaded and there is no error, so a failed
            // first load shows just the banner.
            l == null -> if (error == null) CircularProgressIndicator(color = Teal, modifier = Modifier.padding(16.dp))
            l.isEmpty() -> Text("Aucune promotion.", color = muted, modifier = Modifier.padding(12.dp))
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Each item's key is built by KeyAtIndex from the promotion's id.
                items(l.size, key = KeyAtIndex({ (it as Repo.Promotion).id }, l)) { i -> PromotionItem(l, editing, i) }
            }
        }
    }
    // Creating and editing use the same form, and a null promotion means create. A save closes the
    // form and reloads the list.
    if (creating) PromotionForm(vm, null, { creating = false }) { creating = false; reload++ }
    editing.value?.let { p -> PromotionForm(vm, p, { editing.value = null }) { editing.value = null; reload++ } }
}

/** Création ([promotion] nulle) ou modification d'une promotion. */
@Composable
private fun PromotionForm(vm: CaisseVm, promotion: Repo.Promotion?, onClose: () -> Unit, onSaved: () -> Unit) {
    // Each field starts from the edited promotion or from a default: empty name and value, kind
    // "percent", scope "all", no days, empty times, and active.
    var name by remember { mutableStateOf(promotion?.name ?: "") }
    var kind by remember { mutableStateOf(promotion?.kind ?: "percent") }
    // The stored number is shown as text through qtyText.
    var value by remember { mutableStateOf(promotion?.value?.let { qtyText(it) } ?: "") }
    var scope by remember { mutableStateOf(promotion?.scope ?: "all") }
    var categoryId by remember {
        // categoryId comes from the promotion's raw data. It is null when there is no promotion or
        // when the key is null there; otherwise it is the value from optString.
        mutableStateOf(promotion?.raw?.let { if (it.isNull("categoryId")) null else it.optString("categoryId") })
    }
    var categories by remember { mutableStateOf<List<Repo.Category>>(emptyList()) }
    // Copied into a state list so that toggling a day recomposes the chips.
    val days = remember { mutableStateListOf(*(promotion?.days ?: emptyList()).toTypedArray()) }
    // take(5) keeps hours and minutes, so "08:30:00" becomes "08:30"; shorter text is kept whole.
    var start by remember { mutableStateOf(promotion?.start?.take(5) ?: "") }
    var end by remember { mutableStateOf(promotion?.end?.take(5) ?: "") }
    var active by remember { mutableStateOf(promotion?.active ?: true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Categories are loaded once per form. On failure the error is set to the exception's message,
    // which may be null, and the category row stays empty.
    LaunchedEffect(Unit) {
        try { categories = vm.repo.categories() } catch (e: Exception) { error = e.message }
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            BigButton(if (busy) "Enregistrement…" else "Enregistrer", enabled = !busy) {
                // Only the name and a parsable value are checked here; days, times and category
                // are passed on as they are.
                val v = num(value)
                if (name.isBlank() || v == null) { error = "Indiquez le nom et la remise."; return@BigButton }
                busy = true; error = null
                vm.launch {
                    try {
                        // Days are sent sorted whatever order they were tapped in. categoryId is
                        // sent even when the scope is not "category".
                        vm.repo.savePromotion(promotion, name, kind, v, scope, categoryId, days.sorted(), start, end, active)
                        vm.say("Promotion $name enregistrée.")
                        onSaved()
                    } catch (e: Exception) {
                        error = e.message ?: "Enregistrement impossible."
                    }
                    // busy is reset after both success and failure, so a failed save can be
                    // retried.
                    busy = false
                }
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("Annuler") } },
        title = { Text(if (promotion == null) "Nouvelle promotion" else promotion.name, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Names longer than 200 characters are cut at 200.
                OutlinedTextField(name, { name = it.take(200) }, Modifier.fillMaxWidth(), label = { Text("Nom") }, singleLine = true)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TabChip("Pourcentage", kind == "percent") { kind = "percent" }
                    TabChip("Prix fixe", kind == "price") { kind = "price" }
                    // This chip covers every kind other than percent and price. An edited
                    // promotion of such a kind keeps it; otherwise "amount" is chosen.
                    TabChip("Montant FCFA", kind != "percent" && kind != "price") {
                        kind = promotion?.kind?.takeIf { it != "percent" && it != "price" } ?: "amount"
                    }
                }
                // The value's label follows the kind; only the keyboard hints at numbers, and the
                // text is checked only on save.
                OutlinedTextField(value, { value = it }, Modifier.fillMaxWidth(), label = { Text(if (kind == "percent") "Remise en %" else "Montant en FCFA") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Text("Produits concernés", color = navy, fontWeight = FontWeight.SemiBold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TabChip("Tous les produits", scope == "all") { scope = "all" }
                    TabChip("Une catégorie", scope == "category") { scope = "category" }
                    // The product chip appears only when editing a promotion already scoped to
                    // products, so that scope can be kept but not newly chosen.
                    if (promotion?.scope == "product") TabChip("Produits choisis", scope == "product") { scope = "product" }
                }
                // Category chips appear only for the category scope. For a new promotion, no chip
                // is selected until one is tapped.
                if (scope == "category") Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    categories.forEach { c -> PillChip(c.name, categoryId == c.id, false) { categoryId = c.id } }
                }
                Text("Jours (aucun : tous les jours)", color = navy, fontWeight = FontWeight.SemiBold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a day adds or removes it, and an empty set stands for every day.
                    DAY_LABELS.forEach { (d, label) -> PillChip(label, d in days, false) { if (d in days) days.remove(d) else days.add(d) } }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Times are free text; nothing in this form checks the HH:MM format.
                    OutlinedTextField(start, { start = it }, Modifier.weight(1f), label = { Text("De (HH:MM)") }, singleLine = true)
                    OutlinedTextField(end, { end = it }, Modifier.weight(1f), label = { Text("À (HH:MM)") }, singleLine = true)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Promotion active", Modifier.weight(1f), color = navy)
                    Switch(active, { active = it })
                }
                error?.let { Text(it, color = danger, fontWeight = FontWeight.SemiBold) }
            }
        },
    )
}
