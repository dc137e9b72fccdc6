/*
 * Turns one displayed group into a no-argument callback that serves it. The group is fixed at
 * construction. Each call runs serveGroup inside kitchenViewAct with the shared view state.
 */
package ci.digitera.thyrka.caisse.ui

import android.media.ToneGenerator
import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Store
import kotlinx.coroutines.CoroutineScope

internal class ServeGroupAction(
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
            // serveGroup reads group.first(), so the captured group must not be empty.
            serveGroup(vm, group)
        }
    }
}
