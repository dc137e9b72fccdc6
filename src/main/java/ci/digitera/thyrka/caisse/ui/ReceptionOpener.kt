/*
 * A no-argument callback that, each time it is invoked, writes its captured order into the open
 * state.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

private class ReceptionOpener(
    private val order: Repo.PurchaseOrder,
    private val open: MutableState<Repo.PurchaseOrder?>
) : () -> Unit {
    override fun invoke() {
        open.value = order
    }
}
