/*
 * Draws the label inside the reservation form's submit button as bold text chosen from the busy
 * state.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/**
 * The label inside the reservation form's submit button — "Enregistrement…" while
 * [busy] is true, otherwise "Enregistrer".
 */
internal class ReservationFormSubmitLabel(private val busy: MutableState<Boolean>) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // busy.value is read here, so the label switches back as soon as saveReservationForm
        // clears busy in its finally block.
        Text(
            text = if (busy.value) "Enregistrement…" else "Enregistrer",
            fontWeight = FontWeight.Bold
        )
    }
}
