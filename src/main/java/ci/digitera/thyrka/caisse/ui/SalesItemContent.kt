/*
 * Renders one row of a lazy sales list from the sale at the given index. The row shows the local
 * time and number, the cashier and payment methods, a colored status, the formatted total and an
 * "Ouvrir" button that passes the sale to the view model. A divider follows each row.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.LocalSale
import ci.digitera.thyrka.caisse.data.Money

@Composable
private fun LazyItemScope.SalesItemContent(
    items: List<LocalSale>,
    index: Int,
    vm: CaisseVm,
) {
  // The index must lie within items; an out-of-range index throws instead of rendering.
  items[index].let { sale ->
    val (status, statusColor) = statusLabel(sale)
    Row(
      Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1f gives this column all leftover width, which pushes the total and button to the
      // right edge.
      Column(Modifier.weight(1f)) {
        val time = Dates.local(sale.occurredAt, "HH:mm")
        // Prefers the server-assigned number and falls back to the local number while serverNumber
        // is null.
        val number = sale.serverNumber ?: sale.number
        Text("$time · $number", fontWeight = FontWeight.SemiBold, color = navy)
        Text(
          "${sale.cashierName} · ${sale.payments.joinToString { it.method }}",
          fontSize = 13.sp,
          color = muted,
        )
        Text(status, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = statusColor)
      }
      Text(Money.fcfa(sale.total), fontWeight = FontWeight.Bold, color = navy)
      TextButton({ vm.lastSale = sale }) { Text("Ouvrir") }
    }
    HorizontalDivider()
  }
}
