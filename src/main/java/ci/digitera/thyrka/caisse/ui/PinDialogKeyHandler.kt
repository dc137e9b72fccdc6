/*
 * Bundles the PIN dialog's shared Compose states, the staff member and the close callback into a
 * single (String) -> Unit object, so a keypad only needs to pass each key.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Staff

/** Forwards each key typed in the PIN dialog to the dialog's key handling. */
class PinDialogKeyHandler(
    private val vm: CaisseVm,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val pin: androidx.compose.runtime.MutableState<String>,
    private val staff: Staff,
    private val onClose: () -> Unit,
) : (String) -> Unit {
    /**
     * Every call reuses the same captured states, so all keys edit one pin, busy and error state.
     */
    override fun invoke(key: String) = pinDialogKey(vm, busy, error, pin, staff, onClose, key)
}

/** Chiffre : ajouté au PIN ; « C » : effacé ; « OK » : connexion, puis fermeture ou erreur. */
fun pinDialogKey(
    vm: CaisseVm,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    pin: androidx.compose.runtime.MutableState<String>,
    staff: Staff,
    onClose: () -> Unit,
    key: String,
) {
    if (busy.value) return
    error.value = ""
    when (key) {
        "C" -> pin.value = ""
        "OK" -> if (pin.value.isEmpty()) error.value = "Saisissez votre PIN." else {
            busy.value = true
            vm.launch {
                val loginError = try { vm.login(staff, pin.value) } catch (e: Exception) { e.message ?: "Connexion impossible." } finally { busy.value = false }
                pin.value = ""
                if (loginError == null) onClose() else error.value = loginError
            }
        }
        else -> if (pin.value.length < 8) pin.value += key
    }
}
