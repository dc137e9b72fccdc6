/*
 * Draws one row of the closing (Z) list: number, date, author, sale count, a warning when the
 * closing was made with sessions still open, the net amount and a print button. The shared
 * printing state holds the id of the closing being printed, or null. Every row reads it, so all
 * print buttons are disabled while any print runs, and only the matching row shows the spinner.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo

import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.ClosingItem(
    items: List<Repo.Closing>,
    index: Int,
    scope: CoroutineScope,
    vm: CaisseVm,
    printing: MutableState<String?>,
) {
    // An index outside the bounds of items throws IndexOutOfBoundsException.
    val closing = items[index]
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Z n° ${closing.number}", color = Navy, fontWeight = FontWeight.Bold)
            // The warning entry is null unless openSessions > 0, so listOfNotNull drops it. With
            // openSessions = 2, the line ends with the warning and its colour switches from Muted
            // to Danger.
            Text(
                listOfNotNull(
                    Dates.local(closing.at),
                    closing.by,
                    "${closing.salesCount} vente(s)",
                    "clôturé avec caisse ouverte".takeIf { closing.openSessions > 0 },
                ).joinToString(" · "),
                color = if (closing.openSessions > 0) Danger else Muted,
                fontSize = 12.sp,
            )
        }
        Text(Money.fcfa(closing.net), color = Navy, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp))
        // Only one closing can be printed at a time
        TextButton(onClick = ClosingPrintAction(closing, scope, printing, vm), enabled = printing.value == null) {
            // Progress shows only on the row whose id equals the shared printing value; the other
            // rows keep the Imprimer label while disabled.
            val progress = printing.value == closing.id
            // The indicator is always laid out and is only made transparent when idle, so the
            // button keeps the same width whether or not this row is printing.
            CircularProgressIndicator(Modifier.size(18.dp).padding(end = 4.dp).then(if (progress) Modifier else Modifier.padding(0.dp)), strokeWidth = 2.dp, color = if (progress) Navy else Color.Transparent)
            Text(if (progress) "Impression" else "Imprimer", fontWeight = FontWeight.SemiBold)
        }
    }
    HorizontalDivider(color = Line)
}
