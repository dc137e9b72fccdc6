/*
 * Renders a cancel button that calls onClose. Reading busy disables it while work is pending and
 * recomposes it when busy changes.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SplitBillCancelButton(
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        TextButton(onClick = onClose, enabled = !busy.value) {
            Text("Annuler")
        }
    }
}
