/*
 * Label for a closing's reprint button; it reads the shared printing state, so only the closing
 * whose id is stored there shows progress.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

private class ClosingPrintLabel(
    private val closing: Repo.Closing,
    private val printing: MutableState<String?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (printing.value == closing.id) "Impression…" else "Réimprimer",
        )
    }
}
