/*
 * Adds one row per reservation to a lazy list, ordered by time, showing the formatted time, the
 * name, the party size and contact details. A booked reservation with write access gets four
 * buttons whose click handlers are built from the shared busy, reload and editing states; while
 * busy is true, all four are disabled. Any other status shows a colored tag instead.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Repo

import kotlinx.coroutines.CoroutineScope

fun LazyListScope.ReservationItem(
    items: List<Repo.Reservation>,
    canWrite: Boolean,
    vm: CaisseVm,
    scope: CoroutineScope,
    onSeated: () -> Unit,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
    editing: MutableState<Repo.Reservation?>,
) {
    // Sorts a copy on every composition; reservations with equal times keep their input order.
    items(items.sortedBy { it.at }) { r ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Dates.local(r.at, "HH:mm"), color = Navy, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, modifier = Modifier.width(80.dp))
            Column(Modifier.weight(1f)) {
                Text("${r.name} · ${r.party} pers.", color = Navy, fontWeight = FontWeight.Bold)
                // Null parts are dropped before joining, so phone null, table "4" and note null
                // give just "table 4".
                Text(listOfNotNull(r.phone, r.tableName?.let { "table $it" }, r.note).joinToString(" · "), color = Muted, fontSize = 13.sp, maxLines = 2)
            }
            // A booked reservation without write access shows nothing here, neither buttons nor a
            // tag.
            when (r.status) {
                "booked" -> if (canWrite) {
                    // The handler is rebuilt only when one of the listed keys changes; otherwise
                    // the same lambda is reused across recompositions.
                    val seat = remember(vm, scope, r, onSeated) { seatAction(vm, r, onSeated, scope, busy, reload) }
                    TextButton(onClick = seat, enabled = !busy.value) { Text("Installer") }
                    val edit = remember(r) { editAction(r, editing) }
                    TextButton(onClick = edit, enabled = !busy.value) { Text("Modifier") }
                    val cancel = remember(vm, scope, r) { cancelAction(vm, r, scope, busy, reload) }
                    TextButton(onClick = cancel, enabled = !busy.value) { Text("Annuler") }
                    val noShow = remember(vm, scope, r) { noShowAction(vm, r, scope, busy, reload) }
                    TextButton(onClick = noShow, enabled = !busy.value) { Text("Non venu") }
                }
                "seated" -> StatusTag("Installés", TealDark)
                "cancelled" -> StatusTag("Annulée", Danger)
                "no_show" -> StatusTag("Non venus", Amber)
                else -> StatusTag(r.status, Muted)
            }
        }
        HorizontalDivider(color = Line)
    }
}

/** Le bouton « Annuler » d'une réservation : elle passe au statut « cancelled ». */
private fun cancelAction(
    vm: CaisseVm,
    r: Repo.Reservation,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
): () -> Unit = { act(vm, scope, busy, reload) { vm.repo.reservationStatus(r, "cancelled", null) } }
