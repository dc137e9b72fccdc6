/*
 * Builds the table pills for the reservation form. A fixed "Aucune" pill clears tableId, and each
 * table then gets a pill that sets it. A pill is shown as selected when tableId equals that
 * table's id, or is null for "Aucune".
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ci.digitera.thyrka.caisse.data.Repo

/**
 * The table-assignment pill row — "Aucune" (no table assigned) followed by one
 * [PillChip] per entry of [tables]; picking a pill writes [tableId].
 */
@OptIn(ExperimentalLayoutApi::class)
internal class ReservationTablePills(
    private val tableId: MutableState<String?>,
    private val tables: MutableState<List<Repo.TableInfo>>
) :
    @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        val noneSelected = tableId.value == null

        val onNone = remember {
            { tableId.value = null }
        }

        PillChip(
            "Aucune",
            noneSelected,
            false,
            onNone
        )
        tables.value.forEach { t ->
            val label = "${t.name} (${t.capacity})"
            val selected = tableId.value == t.id

            // Keyed on t, so each table keeps its own click lambda across recompositions and gets
            // a new one when its entry changes.
            val onPick = remember(t) {
                { tableId.value = t.id }
            }

            PillChip(
                label,
                selected,
                false,
                onPick
            )
        }
    }
}
