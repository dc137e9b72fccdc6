/*
 * Sends the given lines to the printer as an ESC/POS test ticket.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.print.Ticket

/** Imprime un ticket d'essai en ESC/POS et affiche le résultat. */
class PrinterTestPrintAction(
    private val vm: CaisseVm,
    private val lines: List<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A non-null printBytes result is shown. When let yields null, as it does when printBytes
        // returns null, the elvis shows the sent confirmation instead.
        vm.printBytes(Ticket.escpos(lines))?.let { vm.say(it) }
            ?: vm.say("Ticket d'essai envoyé.")
    }
}
