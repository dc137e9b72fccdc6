/*
 * Exposes the repository's sync as a suspend function object.
 */
package ci.digitera.thyrka.caisse.ui

/** Runs a sync from the revoked screen. */
class RevokedSyncAction(private val vm: CaisseVm) : suspend () -> Unit {
    override suspend fun invoke() { vm.repo.syncNow() }
}
