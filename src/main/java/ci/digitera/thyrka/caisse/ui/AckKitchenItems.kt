/*
 * Acknowledges kitchen items by sending all their ids in one repository call.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

internal suspend fun ackKitchenItems(vm: CaisseVm, unacked: List<Repo.KitchenItem>) {
    vm.repo.ackKitchen(unacked.map { it.id })
}
