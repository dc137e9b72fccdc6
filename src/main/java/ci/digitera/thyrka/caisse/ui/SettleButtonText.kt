/*
 * Button label for settling that shows a saving text while busyState is true. The state is read
 * during composition, so the label updates whenever it changes.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class SettleButtonText(
    private val busyState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (busyState.value) "Enregistrement…" else "Encaisser",
            fontWeight = FontWeight.Bold,
        )
    }
}
