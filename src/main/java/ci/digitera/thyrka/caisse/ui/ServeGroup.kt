/*
 * Moves a group of kitchen items to served through the repository.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

// Counter orders are served in one call; otherwise each ready item is marked served.
internal suspend fun serveGroup(vm: CaisseVm, group: List<Repo.KitchenItem>) {
    // Only the first item's counter flag and orderId decide the path, and an empty group makes
    // first() throw.
    if (group.first().counter) vm.repo.serveAll(group.first().orderId)
    else for (item in group.filter { it.status == "ready" }) vm.repo.setItemStatus(item.id, "served")
}
