/*
 * Performs the transfer for startTransfer. The name returned by the repository wins, and the
 * chosen table's name is used when it returns null.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Déplace l'addition sur la table choisie et rapporte le nom de la table
 * de destination, ou l'erreur rencontrée.
 */
internal suspend fun transferOrderAndReport(
    onDone: (String) -> Unit,
    vm: CaisseVm,
    order: Repo.OrderInfo,
    table: Repo.TableInfo,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        onDone(vm.repo.transferOrder(order, table.id) ?: table.name)
    } catch (e: Exception) {
        // An exception skips onDone and becomes the error text, with a generic message when it has
        // none.
        error.value = e.message ?: "Transfert impossible."
    } finally {
        busy.value = false
    }
}

/**
 * Lance une action de réservation ou de livraison, une seule à la fois : [busy] bloque les
 * boutons pendant l'appel, [reload] est incrémenté après un succès pour recharger la liste, et un
 * échec est annoncé par vm.say.
 */
internal fun act(
    vm: CaisseVm,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    vm.touch()
    scope.launch {
        try {
            block()
            reload.value++
        } catch (e: Exception) {
            vm.say(e.message ?: "Action impossible.")
        } finally {
            busy.value = false
        }
    }
}
