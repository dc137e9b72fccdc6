/*
 * Click callback that opens a reservation for editing by writing it into the editing state.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

private class ReservationEditAction(
    private val r: Repo.Reservation,
    private val editing: MutableState<Repo.Reservation?>
) : () -> Unit {
    override fun invoke() {
        editing.value = r
    }
}

/** Le bouton « Modifier » d'une réservation. */
internal fun editAction(r: Repo.Reservation, editing: MutableState<Repo.Reservation?>): () -> Unit =
    ReservationEditAction(r, editing)
