/*
 * Wraps seating a reservation as a plain click callback. Invoking it hands vm, scope, busy and
 * reload to act, with seatReservation as the work to run.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

import kotlinx.coroutines.CoroutineScope

private class ReservationSeatAction(
    private val vm: CaisseVm,
    private val r: Repo.Reservation,
    private val onSeated: () -> Unit,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        act(vm, scope, busy, reload) { seatReservation(vm, r, onSeated) }
    }
}

/** Le bouton « Installer » d'une réservation. */
internal fun seatAction(
    vm: CaisseVm,
    r: Repo.Reservation,
    onSeated: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
): () -> Unit = ReservationSeatAction(vm, r, onSeated, scope, busy, reload)
