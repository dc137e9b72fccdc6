/*
 * Feeds the sale screen's cart panel with the view model, the snapshot's payment methods and the
 * caller-owned state holders. Each CartPanel action only writes one holder: a method choice stores
 * its string, and every other action sets a flag to true, which nothing here sets back.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Snapshot

/** Cart panel content of SaleScreen; each callback opens its dialog or sets the payment method. */
class SaleScreenCartContent(
    private val vm: CaisseVm,
    private val snap: Snapshot,
    private val payMethod: MutableState<String>,
    private val paying: MutableState<Boolean>,
    private val discounting: MutableState<Boolean>,
    private val counterOrders: MutableState<List<Repo.CounterOrder>>,
    private val showCounter: MutableState<Boolean>,
    private val loyalty: MutableState<Boolean>,
    private val payLater: MutableState<Boolean>,
    private val showHeld: MutableState<Boolean>
) {

    /**
     * The invoke operator lets the caller call an instance as a composable.
     */
    @Composable
    operator fun invoke() {
        // Reading payMethod.value and counterOrders.value here makes this call recompose when
        // either changes; remember keeps the same lambda instances across recompositions.
        CartPanel(
            vm = vm,
            paymentMethods = snap.paymentMethods,
            payMethod = payMethod.value,
            onPayMethod = remember { { m: String -> payMethod.value = m } },
            onCheckout = remember { { paying.value = true } },
            onDiscount = remember { { discounting.value = true } },
            counterCount = counterOrders.value.size,
            onCounterOrders = remember { { showCounter.value = true } },
            onLoyalty = remember { { loyalty.value = true } },
            onPayLater = remember { { payLater.value = true } },
            onHeld = remember { { showHeld.value = true } },
        )
    }
}
