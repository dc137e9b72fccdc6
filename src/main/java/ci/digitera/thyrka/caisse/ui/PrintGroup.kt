/*
 * Prints a group's kitchen ticket again through kitchenViewPrintOrder.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Store

// Reprints the group's ticket; a returned message is shown to the user.
internal suspend fun printGroup(store: Store, vm: CaisseVm, group: List<Repo.KitchenItem>) {
    // A null result shows nothing.
    kitchenViewPrintOrder(store, vm, group, reprint = true)?.let { vm.say(it) }
}
