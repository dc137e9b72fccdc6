/*
 * Renders one lazy-list row of a table order and edits two shared states. The minus button shrinks
 * the pending snapshot list, which recomposes whatever reads it. The plus button fills the order
 * uid holder and sends the line through the repository.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ci.digitera.thyrka.caisse.data.CartLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// One pending cart line of a table order: label, decrement button, quantity and send button.
@Composable
internal fun LazyItemScope.TableOrderRowItem(
  items: List<CartLine>,
  index: Int,
  vm: CaisseVm,
  pending: SnapshotStateList<CartLine>,
  counterOrderId: MutableState<String>,
) {
  // index must be in range for items; the row shows this copy of the line, while the minus button
  // finds the matching pending entry by product uid.
  val line = items[index]
  Row(
    Modifier.fillMaxWidth().padding(0.dp, 4.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = line.label,
      modifier = Modifier.weight(1f),
      color = navy,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
    )
    TextButton(
      onClick = {
        val i = pending.indexOfFirst { p -> p.product.id == line.product.id }
        if (i >= 0) {
          val current = pending[i]
          // Example: quantity 3 becomes 2, while quantity 1 or less removes the line rather than
          // reaching zero.
          if (current.quantity > 1.0) {
            pending[i] = current.copy(quantity = current.quantity - 1.0)
          } else {
            pending.removeAt(i)
          }
        }
      },
      content = { Text("-") },
    )
    Text(
      text = qtyText(line.quantity),
      color = navy,
      fontWeight = FontWeight.Bold,
    )
    TextButton(
      onClick = {
        CoroutineScope(Dispatchers.Main)
          .launch {
            // An empty uid lets the server create the order, and storing its id back lets later
            // sends complete the same order.
            val product = vm.repo.snapshot.value?.products?.firstOrNull { it.id == line.product.id }
            // An unknown product skips sending and removal, so the line stays pending; otherwise
            // one unit of the product is sent on the order, and entries equal to the captured line
            // removed.
            product?.also {
              try {
                counterOrderId.value = vm.repo.sendCounterOrder(
                  null, listOf(CartLine(line.uid, it, 1.0, line.choices)), counterOrderId.value.ifEmpty { null },
                )
                pending.removeAll(listOf(line))
              } catch (e: Exception) {
                vm.say(e.message ?: "Envoi impossible.")
              }
            }
          }
      },
      content = { Text("+") },
    )
  }
}
