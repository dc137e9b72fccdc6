/*
 * Runs a purchase-order reception through the repository and reports the result. The outcome goes
 * to the view model's message, the error state or the completion callback.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

// ---------------------------------------------------------------------------------------------
// Réceptions
// ---------------------------------------------------------------------------------------------

/** Enregistre la réception du bon, annonce le résultat et libère l'état occupé. */
internal suspend fun receiveOrder(
    vm: CaisseVm,
    o: Repo.PurchaseOrder,
    lines: List<Pair<String, Double>>,
    key: String,
    onDone: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val updated = (vm.repo.receive(o.id, lines, key))
        // Only a returned status of exactly "received" is announced as complete; any other status
        // is reported as a partial reception.
        vm.say(
            if (updated.status == "received") "Bon ${o.number} entièrement réceptionné : le stock est à jour."
            else "Réception partielle enregistrée : le reste est toujours attendu."
        )
        // onDone runs only after receive returns and the message is sent.
        onDone()
    } catch (e: Exception) {
        // An exception without a message falls back to the default text.
        error.value = e.message ?: "Réception impossible."
    } finally {
        // busy is reset whether receive succeeds or throws.
        busy.value = false
    }
}
