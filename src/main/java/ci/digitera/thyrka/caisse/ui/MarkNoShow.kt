/*
 * Sets a reservation's status to "no_show" through the repository, passing null as the third
 * argument.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import kotlinx.coroutines.CoroutineScope

/** "No-show" — marks the reservation with the "no_show" status. */
private suspend fun markNoShow(vm: CaisseVm, r: Repo.Reservation) {
    vm.repo.reservationStatus(r, "no_show", null)
}

/** Le bouton « Non venu » d'une réservation. */
internal fun noShowAction(
    vm: CaisseVm,
    r: Repo.Reservation,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
): () -> Unit = { act(vm, scope, busy, reload) { markNoShow(vm, r) } }
