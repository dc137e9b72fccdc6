/*
 * Supplies the reception button label inside a RowScope and switches to the saving text while busy
 * is true. Reading busy.value here makes the label recompose when that state changes.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

private class ReceiveDialogLabel(
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke(): Unit =
        Text(if (busy.value) "Enregistrement…" else "Réceptionner", fontWeight = FontWeight.Bold)
}
