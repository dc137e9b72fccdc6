/*
 * Marks the transfer busy and clears any earlier error right away, then runs
 * transferOrderAndReport in the given scope. That function resets busy once the transfer ends.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lance le transfert de la commande vers la table choisie. */
internal fun startTransfer(
    vm: CaisseVm,
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: (String) -> Unit,
    order: Repo.OrderInfo,
    table: Repo.TableInfo,
) {
    busy.value = true
    error.value = null
    scope.launch {
        transferOrderAndReport(onDone, vm, order, table, error, busy)
    }
}
