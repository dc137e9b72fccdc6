/*
 * Seats a reservation at its stored table, then announces it and calls onSeated. If seat throws,
 * the message and the callback are both skipped.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

/**
 * "Ouvrir la table" — seats the reservation at its table, reports it and then
 * calls [onSeated].
 */
internal suspend fun seatReservation(vm: CaisseVm, r: Repo.Reservation, onSeated: () -> Unit) {
    vm.repo.seat(r, r.tableId)
    vm.say("Table ouverte pour ${r.name}.")
    onSeated()
}
