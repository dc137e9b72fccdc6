/*
 * Sets a delivery's status to "out", passing id as the third argument.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

internal suspend fun markDeliveryOutWithId(vm: CaisseVm, delivery: Repo.Delivery, id: String) {
    vm.repo.deliveryStatus(delivery, "out", id, null)
}
