/*
 * Sets one kitchen item's status to the given value through the repository.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

internal suspend fun setKitchenItemStatus(vm: CaisseVm, item: Repo.KitchenItem, next: String) {
    vm.repo.setItemStatus(item.id, next)
}
