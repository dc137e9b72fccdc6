/*
 * Shows the product catalogue grouped by category and opens a dialog form to create, edit or
 * remove a product. ProductsPanel reads the repository snapshot as Compose state, so the list
 * redraws whenever a new snapshot arrives. Two flags decide which form is open: creating for a
 * blank form, and editing for the product whose row was tapped. ProductForm keeps its own field
 * state and loads categories once when it appears. It validates locally, runs repository calls
 * through vm.launch and closes itself only when a call succeeds.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.runtime.mutableStateListOf
import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Product
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.saveProduct as saveProductRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * G\u00e9rer le catalogue depuis la caisse : ajouter un produit, corriger le nom ou le prix,
 * v\u00e9rifier l'historique et retirer une fiche.
 */
@Composable
fun ProductsPanel(vm: CaisseVm, initiallyCreating: Boolean = false, onClose: () -> Unit) {
    // Collected as state so every new snapshot recomposes the panel; the value can be null before
    // anything is loaded.
    val snapshot by vm.repo.snapshot.collectAsState()
    // Holds the product whose row was tapped; non-null means the edit form is shown, and that
    // form's onClose resets it to null.
    var editing by remember { mutableStateOf<Product?>(null) }
    // Seeded from initiallyCreating only on first composition; remember has no key, so later
    // changes to that argument are not picked up.
    var creating by remember { mutableStateOf(initiallyCreating) }
    // A null snapshot counts as an empty catalogue, so the header reads "Produits (0)" and the
    // empty-catalogue text shows until data arrives.
    val products = snapshot?.products ?: emptyList()
    // Coupons and promotions open in place of the product list.
    var page by remember { mutableStateOf("") }
    if (page == "coupons") return CouponsScreen(vm) { page = "" }
    if (page == "promotions") return PromotionsScreen(vm) { page = "" }

    ModulePage("Produits (${products.size})", actions = {
        if (vm.user?.can("catalog.manage") == true) {
            GhostButton("Coupons") { page = "coupons" }
            GhostButton("Promotions") { page = "promotions" }
        }
    }) {
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            BigButton("Ajouter un produit", Modifier.widthIn(max = 360.dp)) { creating = true }
            // The banner only informs; the add button and the product rows stay active here.
            if (vm.loggedOffline) {
                Banner(
                    "Connect\u00e9 sans Internet : verrouillez puis reconnectez-vous avec Internet pour modifier les produits.",
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            if (products.isEmpty()) {
                Text(
                    "Aucun produit pour l'instant. Ajoutez vos plats, boissons et articles : ils apparaissent tout de suite \u00e0 l'\u00e9cran de vente.",
                    color = muted,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // groupBy keeps categories in the order they first appear and products in list order
            // inside each group. For example, [Jus, Riz, Soda] in categories Boissons, Plats,
            // Boissons gives Boissons: Jus, Soda, then Plats: Riz.
            products.groupBy { it.category }.forEach { (category, inCategory) ->
                Text(
                    category,
                    color = tealDark,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                )
                inCategory.forEach { product ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { editing = product }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            product.name,
                            color = navy,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        Text(Money.fcfa(product.price), color = navy)
                    }
                    HorizontalDivider()
                }
            }
        }
    }

    // The create and edit forms are separate call sites, so each keeps its own remembered field
    // state, and that state is dropped when its flag clears.
    if (creating) {
        ProductForm(vm, null) { creating = false }
    }
    editing?.let { product ->
        ProductForm(vm, product) { editing = null }
    }
}

/**
 * One dialog serves both cases: a null product means create, otherwise edit, and the extra actions
 * below appear only in edit mode.
 */
@Composable
private fun ProductForm(vm: CaisseVm, product: Product?, onClose: () -> Unit) {
    var name by remember { mutableStateOf(product?.name ?: "") }
    var priceText by remember {
        mutableStateOf(product?.price?.let { Money.plain(it).replace(" ", "") } ?: "")
    }
    // Filled by the LaunchedEffect below; if loading fails it stays empty and no chips are drawn.
    var categories by remember { mutableStateOf<List<Repo.Category>>(emptyList()) }
    var categoryId by remember { mutableStateOf<String?>(null) }
    var newCategory by remember { mutableStateOf("") }
    // New products start untracked; an existing product is tracked unless its stockLevel is
    // "none".
    var track by remember {
        mutableStateOf(product != null && product.stockLevel != "none")
    }
    // True while a save or removal runs; it disables the buttons and blocks dismissing the dialog.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmRemove by remember { mutableStateOf(false) }
    var showRecipe by remember { mutableStateOf(false) }
    var showPrices by remember { mutableStateOf(false) }

    // Charger les cat\u00e9gories, pr\u00e9-s\u00e9lectionner celle du produit \u00e0 modifier.
    LaunchedEffect(Unit) {
        // Runs once when the form enters composition and preselects by category name. Editing a
        // product in "Boissons" with categories [Plats, Boissons] selects the Boissons id. A new
        // product, or a name with no match, falls back to the first category, and an empty list
        // leaves categoryId null.
        try {
            categories = vm.repo.categories()
            val match = categories.firstOrNull { it.name == product?.category }
            categoryId = match?.id ?: categories.firstOrNull()?.id
        } catch (e: Exception) {
            // The failure shows in the form's error line; a null message leaves error null, so
            // nothing shows.
            error = e.message
        }
    }

    fun save() {
        // The field filter leaves only digits, so parsing fails mainly on empty text: "" gives
        // null and the price error, while "0" is accepted.
        val price = priceText.toDoubleOrNull()
        // The check uses the trimmed name, so " a " (length 1 after trimming) is rejected, but the
        // untrimmed name is what gets saved.
        if (name.trim().length < 2) {
            error = "Indiquez le nom du produit."
            return
        }
        if (price == null || price < 0) {
            error = "Indiquez un prix valide."
            return
        }
        // Set before the coroutine starts, so the buttons are disabled and an old error is cleared
        // while the save runs.
        busy = true
        error = null
        vm.launch {
            try {
                // A non-blank new category name takes priority over the selected chip: that
                // category is created first and its id is used. Otherwise the chip's id, possibly
                // null, is passed.
                val finalCategoryId =
                    if (newCategory.isNotBlank()) vm.repo.createCategory(newCategory).id else categoryId
                // The extension sends the whole record (with its version on an edit) and refreshes
                // the snapshot, so the product shows at once on the sale screen.
                withContext(Dispatchers.IO) { vm.repo.saveProductRecord(product?.id, name, price, finalCategoryId, track) }
                // The dialog closes only after saveProduct returns. On an exception the form stays
                // open with the message, and busy is reset below in both cases.
                onClose()
            } catch (e: Exception) {
                error = e.message ?: "Enregistrement impossible."
            }
            busy = false
        }
    }

    // Tapping outside or pressing back does nothing while busy.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            BigButton(if (busy) "Enregistrement\u2026" else "Enregistrer", enabled = !busy) { save() }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onClose) { Text("Annuler") }
        },
        title = {
            Text(
                if (product == null) "Nouveau produit" else "Modifier le produit",
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                Modifier
                    .heightIn(max = dialogMaxHeight())
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Names are cut to 200 characters as they are typed.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(200) },
                    label = { Text("Nom du produit") },
                    placeholder = { Text("Ex. Attiéké poulet") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Keeps digits only, capped at 9, so pasting "1 500" gives "1500" and the largest
                // value is 999999999; decimals and minus signs cannot be entered.
                OutlinedTextField(
                    value = priceText,
                    onValueChange = { value -> priceText = value.filter { it.isDigit() }.take(9) },
                    label = { Text("Prix en FCFA") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )

                Text("Cat\u00e9gorie", color = navy, fontWeight = FontWeight.SemiBold)
                if (categories.isNotEmpty()) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A chip shows as selected only while the new-category field is blank, and
                        // picking a chip clears that field, so the two choices never both appear
                        // active.
                        categories.forEach { category ->
                            FilterChip(
                                selected = categoryId == category.id && newCategory.isBlank(),
                                onClick = {
                                    categoryId = category.id
                                    newCategory = ""
                                },
                                label = { Text(category.name) },
                            )
                        }
                    }
                }
                // Typing here visually deselects the chips but keeps categoryId, so clearing the
                // text restores the earlier choice.
                OutlinedTextField(
                    value = newCategory,
                    onValueChange = { newCategory = it.take(100) },
                    label = { Text("Ou cr\u00e9er une cat\u00e9gorie\u2026") },
                    placeholder = { Text("Ex. Boissons (facultatif)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Suivre le stock", color = navy, fontWeight = FontWeight.SemiBold)
                        Text(
                            "Si oui, enregistrez d'abord les quantités reçues : sans stock, la vente sera bloquée.",
                            color = muted,
                            fontSize = 12.sp,
                        )
                    }
                    Switch(checked = track, onCheckedChange = { track = it })
                }

                error?.let { Text(it, color = danger, fontWeight = FontWeight.SemiBold) }

                // Consumption, price history and removal all need an existing product, so these
                // actions appear only when editing.
                if (product != null) {
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        TextButton(enabled = !busy, onClick = { showRecipe = true }) {
                            Text("Consommation")
                        }
                        TextButton(enabled = !busy, onClick = { showPrices = true }) {
                            Text("Historique des prix")
                        }
                        TextButton(enabled = !busy, onClick = { confirmRemove = true }) {
                            Text("Retirer", color = danger)
                        }
                    }
                }
            }
        },
    )

    // Drawn after the form's AlertDialog so they appear over it; each closes by clearing its own
    // flag.
    if (showRecipe && product != null) {
        RecipeDialog(vm, product, onClose = { showRecipe = false })
    }
    if (showPrices && product != null) {
        PriceHistoryDialog(vm, product, onClose = { showPrices = false })
    }

    if (confirmRemove && product != null) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        busy = true
                        vm.launch {
                            // The confirm dialog has already closed and busy locks the form.
                            // Success closes the whole form through onClose, while failure leaves
                            // it open with the message in the error line.
                            try {
                                vm.repo.deactivateProduct(product.id)
                                onClose()
                            } catch (e: Exception) {
                                error = e.message ?: "Retrait impossible."
                            }
                            busy = false
                        }
                    },
                ) { Text("Retirer", color = danger) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Annuler") } },
            title = { Text("Retirer \u00ab ${product.name} \u00bb ?") },
            text = { Text("Le produit dispara\u00eetra de la caisse. Ses ventes pass\u00e9es restent dans les archives.") },
        )
    }
}

/** Consommation : ingrédients décomptés du stock à chaque vente de [product]. */
@Composable
private fun RecipeDialog(vm: CaisseVm, product: Product, onClose: () -> Unit) {
    var stock by remember { mutableStateOf<List<Repo.StockItem>>(emptyList()) }
    val lines = remember { mutableStateListOf<DraftEdit>() }
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(product.id) {
        try {
            stock = vm.repo.stockBalances()
            lines += vm.repo.recipe(product.id).map { DraftEdit(it.ingredientId, it.name, it.unit, qtyText(it.quantity), "") }
        } catch (e: Exception) { error = e.message ?: "Chargement impossible." }
        busy = false
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            BigButton(if (busy) "…" else "Enregistrer", enabled = !busy) {
                busy = true; error = null
                vm.launch {
                    try {
                        vm.repo.saveRecipe(product.id, lines.mapNotNull { it.toDraft() }.map { it.productId to it.quantity })
                        vm.say("Consommation de ${product.name} enregistrée."); onClose()
                    } catch (e: Exception) { error = e.message ?: "Enregistrement impossible." }
                    busy = false
                }
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("Annuler") } },
        title = { Text("Consommation · ${product.name}", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState())) {
                DraftLinesEditor(stock, lines, withCost = false)
                error?.let { Text(it, color = danger, fontWeight = FontWeight.SemiBold) }
            }
        },
    )
}

/** Historique des prix de [product], du plus récent au plus ancien tel que le serveur l'envoie. */
@Composable
private fun PriceHistoryDialog(vm: CaisseVm, product: Product, onClose: () -> Unit) {
    var list by remember { mutableStateOf<List<Repo.PriceChange>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(product.id) {
        try { list = vm.repo.priceHistory(product.id) } catch (e: Exception) { error = e.message ?: "Chargement impossible." }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Fermer") } },
        title = { Text("Prix · ${product.name}", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState())) {
                error?.let { Text(it, color = danger) }
                if (list?.isEmpty() == true) Text("Aucun changement de prix.", color = muted)
                list?.forEach { c ->
                    Text("${Dates.local(c.at)} · ${c.old?.let { Money.fcfa(it) + " → " } ?: ""}${Money.fcfa(c.new)}", color = navy)
                    c.by?.let { Text(it, color = muted, fontSize = 12.sp) }
                }
            }
        },
    )
}
