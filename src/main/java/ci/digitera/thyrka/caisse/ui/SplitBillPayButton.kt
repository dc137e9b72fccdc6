/*
 * Renders the split-bill pay button, which passes onPay the current order, a copy of the chosen
 * entries and the sum. Because chosen and busy are snapshot state, the button's enabled state
 * updates when they change.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import ci.digitera.thyrka.caisse.data.Repo

internal class SplitBillPayButton(
    private val onPay: (Repo.OrderInfo, List<String>, Double) -> Unit,
    private val sum: Double,
    private val chosen: SnapshotStateList<String>,
    private val order: MutableState<Repo.OrderInfo>,
    private val busy: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // Only onPay and sum are remember keys; order and chosen are read when the button is clicked.
        val onClick = remember(onPay, sum) { { onPay(order.value, chosen.toList(), sum) } }
        // The button is disabled when nothing is chosen or while busy is true.
        TextButton(onClick = onClick, enabled = chosen.isNotEmpty() && !busy.value) {
            Text("Payer")
        }
    }
}
