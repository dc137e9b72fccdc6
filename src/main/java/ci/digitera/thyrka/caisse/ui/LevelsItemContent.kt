/*
 * Draws one stock row of a lazy list from the item at the given index. The row shows the name, a
 * detail line, the level badge, the quantity with its unit and the value in FCFA. Tapping anywhere
 * on the row hands the item to onPick, and a divider follows each row.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo

class LevelsItemContent(
    private val items: List<Repo.StockItem>,
    private val onPick: (Repo.StockItem) -> Unit
) {
    /**
     * The scope parameter is never read in the body; the annotation silences that warning.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this read throws.
        val s = items[index]
        // clickable is applied before padding, so the padded margin also responds to taps.
        Row(
            Modifier.fillMaxWidth().clickable { onPick(s) }.background(Color.White)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    s.name,
                    color = navy,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Null parts are dropped before joining. For example, a category with a threshold
                // and ingredient false gives two parts joined by " · ". With all three parts
                // absent, the line is empty.
                Text(
                    listOfNotNull(
                        s.category,
                        if (s.ingredient) "ingrédient" else null,
                        s.threshold?.let { "alerte à ${qtyText(it)}" }
                    ).joinToString(" · "),
                    fontSize = 12.sp,
                    color = muted
                )
            }
            LevelBadge(s.level)
            // A quantity of zero or below is drawn in the danger colour instead of navy.
            Text(
                "${qtyText(s.quantity)}${unitLabel(s.unit)}",
                Modifier.width(110.dp).padding(start = 10.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = if (s.quantity <= 0) danger else navy
            )
            Text(
                Money.fcfa(s.value),
                Modifier.width(110.dp),
                fontSize = 13.sp,
                color = muted
            )
        }
        // The divider sits outside the Row, so it appears under every row, including the last one.
        HorizontalDivider(color = line)
    }
}
