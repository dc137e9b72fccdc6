/*
 * Prints the given text lines through the view model as an ESC/POS ticket.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.print.Ticket

/** Imprime les lignes en ESC/POS et affiche l'erreur éventuelle. */
class ClosePanelPrintAction(
    private val vm: CaisseVm,
    private val lines: List<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A non-null printBytes result is shown with say. A null result shows nothing.
        vm.printBytes(Ticket.escpos(lines))?.let { vm.say(it) }
    }
}
