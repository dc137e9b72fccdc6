/*
 * Saves the team member form. With no existing member it creates one and announces through the
 * view model whether owner approval is pending. Otherwise it updates the member and, if a PIN was
 * typed, resets the PIN. Any failure is written to the error state, and busy is cleared on success
 * and failure alike.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

@Suppress("FunctionName")
internal class UserSaveAction(
    private val user: Repo.TeamUser?,
    private val vm: CaisseVm,
    private val onSaved: () -> Unit,
    private val login: MutableState<String>,
    private val name: MutableState<String>,
    private val role: MutableState<String>,
    private val pin: MutableState<String>,
    private val active: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {

    // Creates a new member or updates the edited one; the PIN is only reset when a new one was typed.
    suspend fun save() {
        try {
            if (user == null) {
                val pending = vm.repo.createUser(
                    login.value,
                    name.value,
                    role.value,
                    pin.value,
                )
                vm.say(
                    if (pending) "${name.value} pourra se connecter dès que le patron aura validé le compte dans son Espace patron."
                    else "${name.value} peut se connecter avec son PIN.",
                )
            } else {
                vm.repo.updateUser(user.id, name.value, role.value, active.value)
                // updateUser runs first, so if resetPin throws, the profile changes are already
                // saved but onSaved is skipped.
                if (pin.value.isNotEmpty()) vm.repo.resetPin(user.id, pin.value)
            }
            onSaved()
        } catch (e: Exception) {
            error.value = e.message ?: "Enregistrement impossible."
        } finally {
            busy.value = false
        }
    }
}
