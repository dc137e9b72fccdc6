/*
 * Shows a prompt, a decimal text field and two buttons for detaching part of an order line's
 * quantity. All state lives in MutableState holders owned by the caller. Confirming parses and
 * checks the typed amount, then calls repo.splitItem in the caller's scope, stores the returned
 * order and clears splitting to close the panel. Cancelling only clears splitting.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ci.digitera.thyrka.caisse.data.Repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saisie de la quantité à détacher d'une ligne : la quantité doit rester
 * strictement entre 0 et la quantité de la ligne.
 */
@Composable
internal fun SplitBillContent(
    line: Repo.OrderLine,
    scope: CoroutineScope,
    vm: CaisseVm,
    splitQty: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    order: MutableState<Repo.OrderInfo>,
    splitting: MutableState<Repo.OrderLine?>,
) {
    Column(Modifier.padding(10.dp)) {
        // The upper bound shown is line.quantity - 1, so a line of 4 offers 1 to 3.
        Text(
            "Détacher combien de « ${line.name} » ? (1 à ${qtyText(line.quantity - 1)})",
            color = navy,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Letters and other characters are dropped as they are typed, so "1,5x" keeps "1,5",
            // and anything past five characters is cut off.
            OutlinedTextField(
                value = splitQty.value,
                // Chiffres et séparateurs décimaux seulement, 5 caractères au plus
                onValueChange = { input ->
                    splitQty.value = input.filter { it.isDigit() || it == ',' || it == '.' }.take(5)
                },
                modifier = Modifier.width(110.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // The comma becomes a dot so "1,5" parses as 1.5. Empty or unparsable text such as
            // "1.2.3" falls back to 0.0, which lands in the error branch.
            TextButton(
                onClick = {
                    val q = splitQty.value.replace(',', '.').toDoubleOrNull() ?: 0.0
                    if (q <= 0.0 || q >= line.quantity) {
                        // Both bounds are excluded: for a quantity of 3, the values 0 and 3 are
                        // refused.
                        error.value = "Entre 1 et ${qtyText(line.quantity - 1)}."
                    } else {
                        // Setting busy before the launch disables this button through enabled =
                        // !busy.value, which blocks a second submit while the call runs.
                        busy.value = true
                        error.value = null
                        scope.launch {
                            try {
                                // The order is replaced and the panel closed only on success. On
                                // failure the panel stays open with the exception message.
                                order.value = vm.repo.splitItem(order.value, line.id, q)
                                splitting.value = null
                            } catch (e: Exception) {
                                error.value = e.message
                            } finally {
                                // This resets busy on success and on failure alike.
                                busy.value = false
                            }
                        }
                    }
                },
                enabled = !busy.value,
            ) { Text("Détacher") }
            // Cancel leaves splitQty and error as they were.
            TextButton(onClick = { splitting.value = null }) { Text("Annuler") }
        }
    }
}
