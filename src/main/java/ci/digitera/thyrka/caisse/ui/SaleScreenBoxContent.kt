/*
 * Lays out the sale screen inside a width-constrained box, with the product catalog taking the
 * remaining width. When the box is at least 720dp wide, a 400dp sale surface sits beside the
 * catalog. When it is narrower, the sale surface is not shown; a cart button appears instead, but
 * only while the cart is non-empty. The function keeps no state of its own and only writes to the
 * MutableState holders its caller passes in.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Product
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Snapshot
import ci.digitera.thyrka.caisse.data.Staff

@Composable
internal fun BoxWithConstraintsScope.SaleScreenBoxContent(
    vm: CaisseVm, s: Snapshot, user: Staff,
    panel: MutableState<Panel>,
    optionsFor: MutableState<Product?>, actionsFor: MutableState<Product?>,
    payMethod: MutableState<String?>, paying: MutableState<Boolean>, discounting: MutableState<Boolean>,
    counterOrders: MutableState<List<Repo.CounterOrder>>, showCounter: MutableState<Boolean>,
    loyalty: MutableState<Boolean>, payLater: MutableState<Boolean>,
    showHeld: MutableState<Boolean>, showCart: MutableState<Boolean>,
) {
    // Écran large : le panneau de vente s'affiche à côté du catalogue.
    val wide = maxWidth >= 720.dp

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // An empty product list shows the empty-catalog view, whose action switches the panel
            // to NewProduct; the user's "catalog.manage" permission is passed to that view.
            if (s.products.isEmpty()) {
                EmptyCatalog(user.can("catalog.manage")) { panel.value = Panel.NewProduct }
            } else {
                // onTiered sets optionsFor only for products that have tiers, so products without
                // tiers leave it unchanged; a long press always sets actionsFor.
                Catalog(vm, s.products, s.categories, wide,
                    onTiered = { p -> if (p.options.isNotEmpty()) optionsFor.value = p },
                    picking = false,
                    onLongPress = { p -> actionsFor.value = p })
            }
        }
        if (wide) {
            Surface(Modifier.width(400.dp).fillMaxHeight().border(1.dp, line), color = Color.White) {
                SaleSurface(vm, s, payMethod, paying, discounting, counterOrders, showCounter, loyalty, payLater, showHeld)
            }
        }
    }

    // Because this Box comes after the Row in the same scope, it is drawn over the catalog, and
    // its bottom-center alignment pins the button to the foot of the screen.
    if (!wide && vm.cart.isNotEmpty()) {
        Box(Modifier.fillMaxSize().padding(14.dp), contentAlignment = Alignment.BottomCenter) {
            // Quantities are summed as Double and then truncated, so quantities of 1.5 and 2 give
            // 3.5, which shows as 3.
            val qty = vm.cart.sumOf { it.quantity }.toInt()
            BigButton("Panier ($qty) · ${Money.fcfa(vm.total)}", Modifier.fillMaxWidth()) { showCart.value = true }
        }
    }
}
