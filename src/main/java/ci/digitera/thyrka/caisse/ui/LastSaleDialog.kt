/*
 * The sale just recorded (vm.lastSale): total, change and amount due, with its ticket printed or
 * sent to the customer (shareReceipt). Closing it clears vm.lastSale for the next sale.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import ci.digitera.thyrka.caisse.data.LocalSale
import ci.digitera.thyrka.caisse.data.Money

/**
 * Both dismissing and "Nouvelle vente" set vm.lastSale to null, and that is the only way to close
 * the dialog. Printing and sending the ticket leave it open, so both can be done for the same
 * sale.
 */
@Composable
internal fun LastSaleDialog(vm: CaisseVm, sale: LocalSale) {
    // LocalContext.current can only be read during composition, so it is captured here for the
    // share button's click handler.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { vm.lastSale = null },
        title = { Text("Vente ${sale.serverNumber ?: sale.number}") },
        text = {
            Column {
                Text("Total : ${Money.fcfa(sale.total)}", color = navy, fontWeight = FontWeight.Bold)
                // Change and remaining due appear only when positive, so a sale paid to the exact
                // amount shows the total alone.
                if (sale.change > 0) Text("Monnaie à rendre : ${Money.fcfa(sale.change)}", color = tealDark, fontWeight = FontWeight.Bold)
                if (sale.due > 0) Text("Reste dû : ${Money.fcfa(sale.due)}", color = danger)
                sale.customerName?.let { Text("Client : $it", color = muted) }
            }
        },
        confirmButton = { TextButton({ vm.lastSale = null }) { Text("Nouvelle vente") } },
        dismissButton = {
            TextButton({ vm.launch { vm.print(sale, false)?.let { vm.say(it) } } }) { Text("Imprimer") }
            TextButton({ vm.launch { shareReceipt(vm, sale, context) } }) { Text("Envoyer le ticket") }
        },
    )
}
