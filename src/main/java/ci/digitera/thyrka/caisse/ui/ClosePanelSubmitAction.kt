/*
 * Closes an open cash session as a suspend function object and writes the outcome into Compose
 * states shared with the caller. The JSON that closeSession returns goes to result, and a failure
 * message goes to error.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.OpenSession
import ci.digitera.thyrka.caisse.data.Staff
import org.json.JSONObject

/** Clôture la session avec le montant compté et la note, puis libère l'indicateur d'attente. */
private class ClosePanelSubmitAction(
    private val vm: CaisseVm,
    private val user: Staff,
    private val session: OpenSession,
    private val counted: MutableState<String>,
    private val note: MutableState<String>,
    private val result: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            result.value = vm.repo.closeSession(
                user, session, counted.value.toDouble(), note.value.ifBlank { null },
            )
        } catch (e: Exception) {
            // The fixed message is used only when the exception has no message.
            error.value = e.message ?: "Fermeture impossible."
        }
        // busy is cleared after either outcome.
        busy.value = false
    }
}
