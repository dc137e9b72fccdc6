/*
 * Click handler that marks a print job as busy and retries it through the repository inside a
 * coroutine. It reports the outcome through vm.say and bumps a reload counter on success.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import ci.digitera.thyrka.caisse.data.Repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Relance un job d'impression en échec et annonce le résultat via `vm.say`.
 */
class RetryPrintClick(
    private val job: Repo.PrintJob,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val vm: CaisseVm,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        var busy by busy
        var reload by reload
        // Set before launching so the UI can flag this job while the retry runs. The finally block
        // clears it whether the retry succeeds or fails.
        busy = job.id
        scope.launch {
            try {
                vm.repo.retryPrint(job.id)
                vm.say("Impression relancée sur ${job.printer ?: "l'imprimante d'origine"}.")
                // Reached only when retryPrint returns without throwing. Incrementing the counter
                // changes the state that observers watch.
                reload += 1
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                vm.say(e.message ?: "Relance impossible.")
            } finally {
                busy = null
            }
        }
    }
}
