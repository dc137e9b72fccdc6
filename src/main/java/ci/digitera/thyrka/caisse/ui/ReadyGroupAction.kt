/*
 * Turns one displayed group of kitchen items into a no-argument callback that marks the group
 * ready. The group is captured at construction rather than read from items at call time. The work
 * runs through kitchenViewAct with the shared view state.
 */
package ci.digitera.thyrka.caisse.ui

import android.media.ToneGenerator
import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Store
import kotlinx.coroutines.CoroutineScope

internal class ReadyGroupAction(
    private val group: List<Repo.KitchenItem>,
    private val vm: CaisseVm,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val tone: ToneGenerator,
    private val store: Store,
    private val station: MutableState<String>,
    private val printed: HashSet<String>,
    private val items: MutableState<List<Repo.KitchenItem>>,
    private val autoPrint: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        kitchenViewAct(vm, scope, busy, tone, store, station, printed, items, autoPrint, error) {
            // Items already ready are skipped inside markGroupReady.
            markGroupReady(vm, group)
        }
    }
}
