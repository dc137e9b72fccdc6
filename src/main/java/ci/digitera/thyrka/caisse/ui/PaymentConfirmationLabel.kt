/*
 * Shows the bold action label for a payment decision, with decision.second choosing both the text
 * and the colour: teal for confirm, danger for reject.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ci.digitera.thyrka.caisse.data.Repo

@Composable fun RowScope.PaymentConfirmationLabel(decision: Pair<Repo.PaymentLine, Boolean>) = Text(
    if (decision.second) "Confirmer le paiement" else "Rejeter le paiement",
    color = if (decision.second) tealDark else danger, fontWeight = FontWeight.Bold,
)
