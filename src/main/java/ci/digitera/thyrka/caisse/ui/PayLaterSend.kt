/*
 * Sends the cart and note as a pay-later counter order, then clears the cart, announces it and
 * calls onClose; any exception becomes the error text.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

internal suspend fun sendPayLater(vm: CaisseVm, onClose: () -> Unit, note: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    // busy is reset in finally, whether sending succeeds or throws.
    try {
        vm.repo.sendCounterOrder(note.value, vm.cart.toList())
        vm.clearCart()
        vm.say("Envoyé en cuisine" + (if (note.value.isBlank()) "" else " pour ${note.value}") + " : à encaisser plus tard.")
        onClose()
    } catch (e: Exception) { error.value = e.message ?: "Envoi impossible." } finally { busy.value = false }
}
