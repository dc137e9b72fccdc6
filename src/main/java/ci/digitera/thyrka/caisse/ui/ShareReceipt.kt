/*
 * Builds a plain-text receipt from a sale and hands it to another app through an intent. The
 * customer's phone is looked up through the repository. A usable number sends the text to a wa.me
 * link, otherwise the system share chooser opens. If no activity can start, the user is told
 * through vm.say.
 */
package ci.digitera.thyrka.caisse.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.LocalSale
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money

/**
 * Share a receipt: builds a plain-text ticket (shop, number, date, lines,
 * payments, totals) and opens the system share sheet, with a direct
 * WhatsApp target when the attached customer has a phone number.
 */
internal suspend fun shareReceipt(vm: CaisseVm, sale: LocalSale, context: Context) {
    val shopName = vm.repo.snapshot.value?.shop?.name ?: "THYRKA"
    // Any exception during the lookup yields a null phone, which leads to the chooser.
    val phone = sale.customerId?.let { runCatching { vm.repo.customer(it).customer.phone }.getOrNull() }
    val lines = sale.lines.joinToString("\n") { l -> "• ${l.label} × ${qtyText(l.quantity)} : ${Money.fcfa(l.total)}" }
    // The server number is preferred over the local one, and the amount-due line appears only when
    // due is positive.
    val body = "$shopName\nTicket ${sale.serverNumber ?: sale.number} du ${Dates.local(sale.occurredAt)}\n\n" +
        "$lines\n\nTotal : ${Money.fcfa(sale.total)}\n" +
        "Payé : ${sale.payments.joinToString(", ") { "${Methods.label(it.method)} ${Money.fcfa(it.amount)}" }}" +
        (if (sale.due > 0.0) "\nReste dû : ${Money.fcfa(sale.due)}" else "") +
        "\n\nMerci de votre visite !"
    // Non-digits are stripped, e.g. "07 08 09 10 11" becomes "0708091011". That is ten digits
    // without the prefix, so the result is "2250708091011".
    val number = phone?.filter { it.isDigit() }?.let { p ->
        if (p.length == 10 && !p.startsWith("225")) "225$p" else p
    }
    val intent = if (number.isNullOrBlank()) {
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body),
            "Envoyer le ticket",
        )
    } else {
        // Uri.encode percent-encodes the body so spaces and newlines survive in the query string.
        Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number?text=${Uri.encode(body)}"))
    }
    // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { vm.say("Aucune application pour envoyer le ticket (WhatsApp, SMS).") }
}
