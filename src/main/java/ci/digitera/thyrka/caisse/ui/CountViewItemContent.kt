/*
 * Draws one row of the stock-count list: the product name with its theoretical quantity, an
 * optional difference badge, and a decimal input field. The field's text is kept in the shared
 * counted map, keyed by product id. Edits therefore survive recomposition, and the next pass reads
 * them back to compute the badge.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Repo

class CountViewItemContent(
  private val items: List<Repo.StockItem>,
  private val counted: SnapshotStateMap<String, String>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, i: Int) {
    val s = items[i]
    val txt = counted[s.productId] ?: ""
    val real = num(txt)
    Row(
      Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 6.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(Modifier.weight(1f)) {
        Text(s.name, color = navy, fontWeight = FontWeight.SemiBold)
        Text("Théorique : ${qtyText(s.quantity)}${unitLabel(s.unit)}", color = muted, fontSize = 12.sp)
      }
      // The badge appears only when num yields a value that differs from the theoretical stock.
      // For example, with a quantity of 10, typing 7 gives d = -3 in the danger colour, while
      // typing 12 gives d = 2 with a plus sign in tealDark.
      if (real != null && real != s.quantity) {
        val d = real - s.quantity
        val sign = if (d > 0) "+" else ""
        Text(
          "$sign${qtyText(d)}",
          color = if (d < 0) danger else tealDark,
          fontWeight = FontWeight.Bold,
          modifier = Modifier.padding(end = 10.dp),
        )
      }
      OutlinedTextField(
        value = txt,
        onValueChange = { counted[s.productId] = it },
        placeholder = { Text("Réel") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.width(130.dp),
      )
    }
    HorizontalDivider(color = line)
  }
}
