/*
 * Sets a delivery's status to "out" with both optional arguments null.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

internal suspend fun markDeliveryOut(vm: CaisseVm, delivery: Repo.Delivery) {
    vm.repo.deliveryStatus(delivery, "out", null, null)
}
