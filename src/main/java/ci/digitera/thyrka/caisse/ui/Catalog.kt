/*
 * Product catalogue of the sale and table screens: a search field, one chip per category and a
 * grid of product tiles. The search text and the chosen category live in the view model, so they
 * survive a change of screen. A tile shows the price (promotion price first) and, when countOf
 * gives more than zero, the quantity already taken.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Product

/**
 * Grille des produits. Sans [onTap], un tap vend : produit épuisé → message, produit à options →
 * [onTiered], sinon ajout au panier. Sans [countOf], le badge compte les quantités du panier.
 * [picking] : le produit est choisi pour autre chose qu'une vente, l'épuisement ne bloque pas.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Catalog(
    vm: CaisseVm,
    products: List<Product>,
    categories: List<String>,
    wide: Boolean,
    onTap: ((Product) -> Unit)? = null,
    countOf: ((Product) -> Double)? = null,
    onTiered: (Product) -> Unit = {},
    picking: Boolean = false,
    onLongPress: ((Product) -> Unit)? = null,
) {
    val tap: (Product) -> Unit = onTap ?: { p ->
        when {
            p.soldOut && !picking -> vm.say("« ${p.name} » est épuisé.")
            p.options.isNotEmpty() -> onTiered(p)
            else -> vm.add(p)
        }
    }
    val count: (Product) -> Double = countOf ?: { p ->
        vm.cart.filter { it.product.id == p.id }.sumOf { it.quantity }
    }
    val q = vm.search.trim()
    val shown = products.filter { p ->
        (vm.category == null || p.category == vm.category) &&
            (q.isEmpty() || p.name.contains(q, ignoreCase = true) || p.barcodes.any { it == q })
    }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = vm.search,
            onValueChange = { vm.search = it },
            placeholder = { Text("Rechercher un produit ou un code-barres") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 10.dp),
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TabChip("Tout", vm.category == null) { vm.category = null }
            categories.forEach { c -> TabChip(c, vm.category == c) { vm.category = c } }
        }
        if (shown.isEmpty()) {
            Text("Aucun produit ne correspond.", color = muted, modifier = Modifier.padding(16.dp))
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(if (wide) 150.dp else 120.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(shown, key = { it.id }) { p ->
                val n = count(p)
                Surface(
                    Modifier.heightIn(min = 86.dp).border(1.dp, if (n > 0) teal else line, RoundedShape)
                        .combinedClickable(onClick = { tap(p) }, onLongClick = onLongPress?.let { f -> { f(p) } }),
                    shape = RoundedShape,
                    color = Color.White,
                ) {
                    Box(Modifier.padding(10.dp)) {
                        Column(Modifier.padding(end = if (n > 0) 28.dp else 0.dp)) {
                            Text(p.name, color = if (p.soldOut) muted else navy, fontWeight = FontWeight.SemiBold,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(Money.fcfa(p.unitPrice), color = if (p.promoPrice != null) tealDark else navy,
                                fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            if (p.soldOut) Text("Épuisé", color = danger, fontSize = 12.sp)
                            else p.promoName?.let { Text(it, color = tealDark, fontSize = 11.sp, maxLines = 1) }
                        }
                        if (n > 0) {
                            Text(qtyText(n), Modifier.align(Alignment.TopEnd).widthIn(min = 24.dp),
                                color = tealDark, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }
    }
}

private val RoundedShape = RoundedCornerShape(10.dp)

/** Catalogue vide : invite à créer le premier produit, bouton réservé à qui peut gérer le catalogue. */
@Composable
internal fun EmptyCatalog(canManage: Boolean, onCreate: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Aucun produit dans le catalogue", color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            if (canManage) "Ajoutez vos plats, boissons et articles pour commencer à vendre."
            else "Demandez à un responsable d'ajouter les produits, puis synchronisez la tablette.",
            color = muted,
            modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
        )
        if (canManage) BigButton("Ajouter un produit", Modifier.widthIn(max = 360.dp)) { onCreate() }
    }
}
