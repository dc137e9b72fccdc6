/*
 * Sets a reservation's status to "no_show" through the repository, passing null as the third
 * argument.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

/** "No-show" — marks the reservation with the "no_show" status. */
private suspend fun markNoShow(vm: CaisseVm, r: Repo.Reservation) {
    vm.repo.reservationStatus(r, "no_show", null)
}
