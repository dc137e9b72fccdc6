/*
 * Waits 1.5 seconds, then runs syncNow on the repository.
 */
package ci.digitera.thyrka.caisse.data

import kotlinx.coroutines.delay

internal suspend fun Repo.startOnAvailableCall() {
        // Short delay, then a sync.
        delay(1500)
        syncNow()
}
