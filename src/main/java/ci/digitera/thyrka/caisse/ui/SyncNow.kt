/*
 * Starts an immediate repository sync through the view model and suspends until it returns.
 */
package ci.digitera.thyrka.caisse.ui

suspend fun syncNow(vm: CaisseVm) {
  vm.repo.syncNow()
}
