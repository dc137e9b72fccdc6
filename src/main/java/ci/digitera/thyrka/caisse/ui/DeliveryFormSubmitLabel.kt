/*
 * Delivery form button label that shows progress text while busy is true.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.DeliveryFormSubmitLabel(busy: MutableState<Boolean>) {
    // Reading busy.value here makes the label recompose whenever busy changes.
    Text(if (busy.value) "Création…" else "Créer et ajouter les articles", fontWeight = FontWeight.Bold)
}
