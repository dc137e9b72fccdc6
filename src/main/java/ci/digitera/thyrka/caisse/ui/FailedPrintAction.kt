/*
 * Renders a retry button for a failed print job: it rebuilds the job's bytes at the store's paper
 * width, prints them, and on success marks the job done and increments reload so its readers
 * recompose. busy holds the running job's id until finally clears it.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import ci.digitera.thyrka.caisse.data.Repo
import kotlinx.coroutines.launch

@Composable
internal fun ReprintButton(job: Repo.PrintJob, vm: CaisseVm, reload: MutableState<Int>, busy: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    Button(
        // One reprint at a time, so a second tap cannot print the job again.
        enabled = busy.value == null,
        onClick = {
            busy.value = job.id
            scope.launch {
                try {
                    val bytes = vm.repo.printJobBytes(job.id, vm.repo.store.paperWidth)
                    // A non-null result from printBytes is an error message to show, while null
                    // counts as success.
                    vm.printBytes(bytes)?.let { vm.say(it) } ?: run {
                        vm.repo.printJobDone(job.id)
                        reload.value++
                    }
                } catch (ex: Exception) {
                    vm.say(ex.message ?: "Impression impossible.")
                } finally {
                    busy.value = null
                }
            }
        }
    ) { Text(if (busy.value == job.id) "OK" else "Réimprimer") }
}
