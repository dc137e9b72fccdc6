/*
 * Wraps the kitchen grid's inputs in an object usable as a LazyGridScope content lambda. Invoking
 * it forwards every captured value, plus the grid scope, to kitchenGridContent. The mutable states
 * and the printed set are passed by reference, so changes made through them reach the caller.
 */
package ci.digitera.thyrka.caisse.ui

import android.media.ToneGenerator
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Store
import kotlinx.coroutines.CoroutineScope

internal class KitchenGridContent(
    private val list: List<Repo.KitchenItem>,
    private val vm: CaisseVm,
    private val scope: CoroutineScope,
    private val printed: HashSet<String>,
    private val tone: ToneGenerator,
    private val store: Store,
    private val tick: MutableLongState,
    private val busy: MutableState<Boolean>,
    private val station: MutableState<String>,
    private val items: MutableState<List<Repo.KitchenItem>>,
    private val autoPrint: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (LazyGridScope) -> Unit {
    /**
     * The grid scope is passed last, after the captured values.
     */
    override fun invoke(gridScope: LazyGridScope) =
        kitchenGridContent(list, vm, scope, printed, tone, store, tick, busy, station, items, autoPrint, error, gridScope)
}
