/*
 * Turns a sales report into label/value rows, lays them out as a closing ticket sized to the
 * store's paper width, encodes them with Ticket.escpos and sends the bytes to the printer. Any
 * message returned by the print call is shown to the user, and printing is cleared at the end.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.ShopInfo
import ci.digitera.thyrka.caisse.print.Ticket
import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal suspend fun printReport(
    from: LocalDate,
    to: LocalDate,
    r: Repo.Report,
    vm: CaisseVm,
    shop: ShopInfo,
    printing: MutableState<Boolean>,
) {
    val lines =
        buildList {
            // A single-day range prints one full date; otherwise the start date omits the year,
            // giving dd/MM au dd/MM/yyyy.
            add("Période" to if (from == to) from.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) else "${from.format(DateTimeFormatter.ofPattern("dd/MM"))} au ${to.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}")
            add("Ventes" to r.salesCount.toString())
            add("Chiffre d'affaires" to Money.fcfa(r.gross))
            add("Remboursements" to Money.fcfa(r.refunded))
            add("Net" to Money.fcfa(r.net))
            add("Ticket moyen" to Money.fcfa(r.average))
            add("Remises" to Money.fcfa(r.discounts))
            add("Annulations" to "${r.voidedCount} · ${Money.fcfa(r.voidedTotal)}")
            add("Crédit accordé" to Money.fcfa(r.creditGranted))
            // Rows with an empty value act as section headings.
            add("MOYENS DE PAIEMENT" to "")
            // Payment method codes are mapped to display labels through Methods.label.
            r.payments.forEach { add(Methods.label(it.label) to Money.fcfa(it.amount)) }
            add("VENDEURS" to "")
            r.byCashier.forEach { add(it.label to Money.fcfa(it.amount)) }
            add("PRODUITS" to "")
            // Only the first 15 product rows are printed, each as quantity x label.
            r.top.take(15).forEach { add("${qtyText(it.quantity)} x ${it.label}" to Money.fcfa(it.amount)) }
        }
    val bytes =
        Ticket.escpos(
            Ticket.closingLines(shop, "RAPPORT DES VENTES", lines, Ticket.columns(vm.repo.store.paperWidth)),
        )
    // A non-null result is a message to show to the user.
    vm.printBytes(bytes)?.let(vm::say)
    printing.value = false
}
