/*
 * Dialog that takes one payment of a fixed amount: the method is chosen among the shop's payment
 * methods, cash can record the amount handed over (and shows the change), other methods an
 * optional reference. pay returns null on success, which closes the dialog, or the error text.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Payment
import kotlinx.coroutines.launch

/**
 * Encaissement de [amount] en un seul paiement. En espèces, le montant remis n'est retenu que
 * s'il couvre la somme due.
 */
@Composable
fun PaymentDialog(
    amount: Double,
    methods: List<String>,
    busy: Boolean,
    pay: suspend (Payment) -> String?,
    onDismiss: () -> Unit,
) {
    // The scope is tied to this dialog's composition, and pay runs in it.
    val scope = rememberCoroutineScope()
    // Starts on the first offered method, or on cash when none are offered; cash is then also the
    // only chip. It is not rekeyed, so a later change to methods does not reset the choice.
    var method by remember { mutableStateOf(methods.firstOrNull() ?: "cash") }
    var given by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    // working tracks this dialog's own pay call, while busy comes from the caller; either one
    // locks the chips, both buttons and outside dismissal.
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val locked = busy || working

    AlertDialog(
        onDismissRequest = { if (!locked) onDismiss() },
        title = { Text("Encaisser ${Money.fcfa(amount)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    (methods.ifEmpty { listOf("cash") }).forEach { m ->
                        FilterChip(
                            selected = method == m,
                            onClick = { method = m; error = null },
                            label = { Text(Methods.label(m)) },
                            enabled = !locked,
                        )
                    }
                }
                // Cash asks for the amount handed over; any other method asks for an optional
                // reference. Both texts survive a method switch, but only the one for the chosen
                // method goes into the Payment.
                if (method == "cash") {
                    OutlinedTextField(
                        value = given,
                        onValueChange = { given = it },
                        label = { Text("Montant remis") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // Change appears only when num gives a value at least equal to the amount. For
                    // an amount of 2500, 5000 handed over shows 2500 to give back; 2000 or
                    // unparsable text shows nothing.
                    val tendered = num(given)
                    if (tendered != null && tendered >= amount) {
                        Text("Monnaie à rendre : ${Money.fcfa(tendered - amount)}", color = tealDark, fontWeight = FontWeight.Bold)
                    }
                } else {
                    OutlinedTextField(
                        value = reference,
                        onValueChange = { reference = it },
                        label = { Text("Référence (facultatif)") },
                        singleLine = true,
                    )
                }
                // The error is cleared on each method change and on each new attempt.
                error?.let { Text(it, color = danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val p = if (method == "cash") {
                        // The payment is always for the full amount. The tendered sum is kept only
                        // if it covers that amount, so 2000 handed over for 2500 is stored as
                        // null.
                        Payment(method, amount, num(given)?.takeIf { it >= amount })
                    } else {
                        // The reference is trimmed, and a blank one is sent as null.
                        Payment(method, amount, reference = reference.trim().ifBlank { null })
                    }
                    working = true; error = null
                    scope.launch {
                        // finally unlocks the dialog however pay ends. A null result closes the
                        // dialog through onDismiss; any text stays on screen as the error.
                        val result = try { pay(p) } finally { working = false }
                        if (result == null) onDismiss() else error = result
                    }
                },
                enabled = !locked,
            ) { Text(if (working) "Encaissement…" else "Valider") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !locked) { Text("Annuler") } },
    )
}
