/*
 * Wraps printing one sale as a no-argument callback.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.LocalSale

/** Lance l'impression du ticket de la vente et affiche l'erreur éventuelle. */
internal class SalesPrintCallback(
    private val vm: CaisseVm,
    private val sale: LocalSale,
) : () -> Unit {
    override fun invoke() {
        // Printing runs in a coroutine from vm.launch, and a non-null result from print is shown.
        vm.launch { vm.print(sale, true)?.let { vm.say(it) } }
    }
}
