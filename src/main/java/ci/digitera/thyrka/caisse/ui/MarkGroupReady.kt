/*
 * Marks every not-yet-ready item of a group ready, one repository call each.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

internal suspend fun markGroupReady(vm: CaisseVm, group: List<Repo.KitchenItem>) {
    for (item in group.filter { it.status != "ready" }) vm.repo.setItemStatus(item.id, "ready")
}
