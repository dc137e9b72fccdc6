/*
 * Sends the cart and note as a pay-later counter order, then clears the cart, announces it and
 * calls onClose; any exception becomes the error text.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.sendCounterOrderCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPayLater(vm: CaisseVm, onClose: () -> Unit, note: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    // busy is reset in finally, whether sending succeeds or throws.
    try {
        val lines = vm.cart.toList()
        withContext(Dispatchers.IO) { vm.repo.sendCounterOrderCall(null, note.value, lines) }
        vm.clearCart()
        vm.say("Envoyé en cuisine" + (if (note.value.isBlank()) "" else " pour ${note.value}") + " : à encaisser plus tard.")
        onClose()
    } catch (e: Exception) { error.value = e.message ?: "Envoi impossible." } finally { busy.value = false }
}
