/*
 * Binds the shared kitchen-view state into a callable that takes an item and a target status, so a
 * grid cell can request a status change. Each call hands that state and a suspend block to
 * kitchenViewAct.
 */
package ci.digitera.thyrka.caisse.ui

import android.media.ToneGenerator
import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Store
import kotlinx.coroutines.CoroutineScope

internal class KitchenItemAction(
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
) : (Repo.KitchenItem, String) -> Unit {
    override fun invoke(item: Repo.KitchenItem, next: String) {
        // The suspend block runs only when kitchenViewAct invokes it, using the item and next
        // captured from this call.
        kitchenViewAct(vm, scope, busy, tone, store, station, printed, items, autoPrint, error) {
            setKitchenItemStatus(vm, item, next)
        }
    }
}
