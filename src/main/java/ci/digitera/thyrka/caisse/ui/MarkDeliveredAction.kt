/*
 * Callable that, when run, passes act a request marking the delivery delivered. The request keeps
 * the delivery's own driverId and sends no note.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class MarkDeliveredAction(
    private val vm: CaisseVm,
    private val delivery: Repo.Delivery,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val reloadState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        act(vm, scope, busyState, reloadState) {
            vm.repo.deliveryStatus(delivery, "delivered", delivery.driverId, null)
        }
    }
}
