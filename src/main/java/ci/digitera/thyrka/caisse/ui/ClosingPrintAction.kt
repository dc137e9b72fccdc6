/*
 * Reprints a closing on click: it marks the closing as printing, then in a coroutine fetches its
 * text, encodes the lines with Ticket.escpos and sends them to vm.printBytes.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.print.Ticket

class ClosingPrintAction(
    private val closing: Repo.Closing,
    private val scope: CoroutineScope,
    private val printing: MutableState<String?>,
    private val vm: CaisseVm,
) : () -> Unit {
    override fun invoke() {
        printing.value = closing.id
        scope.launch {
            try {
                val text = vm.repo.closingText(closing.id)
                val printError = vm.printBytes(Ticket.escpos(text.split('\n')))
                // A non-null printBytes result is shown via vm.say; null shows nothing.
                if (printError != null) vm.say(printError)
            } catch (e: Exception) {
                vm.say(e.message ?: "Réimpression impossible.")
            } finally {
                // Runs on success or failure, so the label always resets.
                printing.value = null
            }
        }
    }
}
