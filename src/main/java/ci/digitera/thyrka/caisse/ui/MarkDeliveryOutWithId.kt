/*
 * Sets a delivery's status to "out" with the driver who takes it.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

internal suspend fun markDeliveryOutWithId(vm: CaisseVm, delivery: Repo.Delivery, driverId: String) {
    vm.repo.deliveryStatus(delivery, "out", driverId, null)
}
