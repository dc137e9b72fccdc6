/*
 * Renders one promotion as a clickable lazy-list row. The left column shows the name and a
 * one-line summary joined by " · ": discount, scope, days and time window. The right side shows a
 * status label. Tapping the row writes the promotion into the shared editing state, so any code
 * reading that state gets the selected promotion.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo

/** Promotion row (lazy row) — active flag, scope, days, time window. */
@Composable
internal fun LazyItemScope.PromotionItem(
    items: List<Repo.Promotion>,
    editing: MutableState<Repo.Promotion?>,
    index: Int,
) {
    // The index must lie within items, or the list access throws IndexOutOfBoundsException.
    val p = items[index]
    Row(
        Modifier.fillMaxWidth().clickable { editing.value = p }.padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all remaining width, keeping the status label pinned to the
        // right edge.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(p.name, color = if (p.active) navy else muted, fontWeight = FontWeight.Bold)
            // Any kind other than "percent" or "price" falls to the else branch and reads as a
            // fixed amount off, e.g. value 500 gives "−" plus Money.fcfa(500).
            val off = when (p.kind) {
                "percent" -> "−${qtyText(p.value)} %"
                "price" -> "prix ${Money.fcfa(p.value)}"
                else -> "−${Money.fcfa(p.value)}"
            }
            // A null categoryName leaves "catégorie " with nothing after it.
            val scope = when (p.scope) {
                "all" -> "tous les produits"
                "category" -> "catégorie ${p.categoryName ?: ""}"
                else -> "produits choisis"
            }
            // An empty list means every day. Codes with no match in DAY_LABELS are dropped, and if
            // none match, an empty part still gets its separator.
            val days = if (p.days.isEmpty()) "tous les jours"
            else p.days.mapNotNull { d -> DAY_LABELS.firstOrNull { it.first == d }?.second }.joinToString(" ")
            // Local copies let the null checks below smart-cast the nullable properties.
            val start = p.start; val end = p.end
            // take(5) keeps the first five characters, e.g. "08:30:00" becomes "08:30". If either
            // bound is missing, the window is null and listOfNotNull leaves it out.
            val window = if (start != null && end != null) "${start.take(5)} – ${end.take(5)}" else null
            Text(
                listOfNotNull(off, scope, days, window).joinToString(" · "),
                color = muted,
                fontSize = 12.sp,
            )
        }
        // activeNow wins over active, so an enabled promotion that is not running now reads as
        // scheduled.
        Text(
            if (p.activeNow) "en cours" else if (p.active) "programmée" else "désactivée",
            color = if (p.activeNow) tealDark else muted,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // A divider follows every row, the last one included.
    HorizontalDivider(color = line)
}

/** Jours de la semaine, numérotés comme le serveur (1 = lundi … 7 = dimanche). */
internal val DAY_LABELS = listOf(1 to "Lun", 2 to "Mar", 3 to "Mer", 4 to "Jeu", 5 to "Ven", 6 to "Sam", 7 to "Dim")
