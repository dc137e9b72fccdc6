/*
 * Shows the reports page's print label as bold tealDark text, reading "Impression…" while printing
 * is true and "Imprimer le rapport" otherwise.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class ReportsPageLabel(private val printing: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // printing.value is read during composition, so the label redraws whenever that state
        // changes.
        Text(
            text = if (printing.value) "Impression…" else "Imprimer le rapport",
            color = tealDark,
            fontWeight = FontWeight.Bold
        )
    }
}
