/*
 * Records a customer's payment through the repository and reports the change and the remaining
 * balance. It prints a receipt when a shop and a printer are configured, then closes. Errors go to
 * errorState, and busyState is cleared on every exit.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.settleCall
import ci.digitera.thyrka.caisse.print.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SettleAction(
    private val vm: CaisseVm,
    private val customer: Repo.Customer,
    private val total: Double,
    private val onClose: () -> Unit,
    private val methodState: MutableState<String>,
    private val givenState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {

    suspend fun settle() {
        try {
            try {
                // Cash handed over only counts when it covers the amount.
                val cash = if (methodState.value == "cash") {
                    // Example: with a total of 5000, a given amount of 3000 sends null and 10000
                    // sends 10000; a non-cash method always sends null.
                    num(givenState.value)?.takeIf { it >= total }
                } else {
                    null
                }

                val (change, remaining) = withContext(Dispatchers.IO) { vm.repo.settleCall(
                    total,
                    methodState.value,
                    vm.session?.id,
                    cash,
                    customer.id,
                ) }

                // The change sentence appears only when change is positive.
                vm.say(
                    "Règlement de ${Money.fcfa(total)} enregistré." +
                        (if (change > 0) " Monnaie : ${Money.fcfa(change)}." else "") +
                        " Reste dû : ${Money.fcfa(remaining)}."
                )

                val shop = vm.repo.snapshot.value?.shop
                // Printing is skipped, not treated as an error, when the snapshot has no shop or
                // no printer address is stored.
                if (shop != null && vm.repo.store.printerAddress != null) {
                    val lines = listOf(
                        "Client" to customer.name,
                        "Date" to Dates.local(System.currentTimeMillis()),
                        "Mode" to Methods.label(methodState.value),
                        "Montant réglé" to Money.fcfa(total),
                        "Reste dû" to Money.fcfa(remaining),
                        "Encaissé par" to (vm.user?.displayName ?: ""),
                    )
                    val width = Ticket.columns(vm.repo.store.paperWidth)
                    val receipt = Ticket.closingLines(shop, "REÇU DE RÈGLEMENT", lines, width)
                    val bytes = Ticket.escpos(receipt)
                    vm.printBytes(bytes)
                }
                // Reached only when settling and printing both succeed; a thrown exception jumps
                // to the catch, so onClose is not called.
                onClose()
            } catch (exception: Exception) {
                // Falls back to a generic French message when the exception carries none.
                errorState.value = exception.message ?: "Règlement impossible."
            }
        } finally {
            // Runs after success and failure alike, so the busy label in SettleButtonText resets.
            busyState.value = false
        }
    }
}
