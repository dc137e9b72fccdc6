/*
 * Bold row label that shows an in-progress text while busy is true, and the send text otherwise.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.PayLaterSendLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Envoi…" else "Envoyer", fontWeight = FontWeight.Bold)
}
