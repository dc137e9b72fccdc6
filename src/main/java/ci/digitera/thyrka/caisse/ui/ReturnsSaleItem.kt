/*
 * Draws one row of a sale list as a lazy-list item, looked up by its position in `items`. It shows
 * the time, the sale number with cashier and customer, at most one status badge, the total and a
 * divider. Tapping the row writes the sale into the shared `open` state, and the shared `mode`
 * state switches between time-only and day-plus-time display. The instance is called like a
 * function with a LazyItemScope and an index.
 */
package ci.digitera.thyrka.caisse.ui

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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo

/**
 * The list and both states come from the caller, so a change to `open` or `mode` anywhere is seen
 * by every row that reads them.
 */
class ReturnsSaleItem(
    private val items: List<Repo.ServerSale>,
    private val open: MutableState<Repo.ServerSale?>,
    private val mode: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // `i` must be a valid index into `items`, or this throws IndexOutOfBoundsException.
        val sale = items[i]
        // `clickable` comes before `padding`, so the padded margin is tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open.value = sale }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Today's list shows only the time, other ranges also show the day
            Text(
                Dates.local(sale.at, if (mode.value == "today") "HH:mm" else "dd/MM HH:mm"),
                modifier = Modifier.width(if (mode.value == "today") 60.dp else 96.dp),
                color = muted
            )
            // `weight(1f)` gives this column all leftover width, which pushes the badge and total
            // to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(sale.number ?: "Vente", color = navy, fontWeight = FontWeight.Bold)
                // `listOfNotNull` drops missing names: cashier "Awa" with no customer gives "Awa"
                // with no separator, and both missing gives an empty line.
                Text(
                    listOfNotNull(sale.cashier, sale.customer).joinToString(" · "),
                    color = muted,
                    fontSize = 12.sp
                )
            }
            when {
                // Only the first matching branch shows, so a voided sale with pending or refunded
                // amounts shows just "Annulée", and pending outranks refunded.
                sale.status == "voided" ->
                    Text(
                        "Annulée",
                        color = danger,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(end = 10.dp)
                    )

                sale.pending > 0 ->
                    Text(
                        "À confirmer ${Money.fcfa(sale.pending)}",
                        color = amber,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(end = 10.dp)
                    )

                sale.refunded > 0 ->
                    Text(
                        "Remboursé ${Money.fcfa(sale.refunded)}",
                        color = amber,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(end = 10.dp)
                    )

                else -> Unit
            }
            // The total shows on every row, whatever the status.
            Text(
                Money.fcfa(sale.total),
                color = navy,
                fontWeight = FontWeight.Bold
            )
        }
        HorizontalDivider(color = line)
    }
}
