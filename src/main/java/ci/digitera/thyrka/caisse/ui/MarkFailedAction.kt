/*
 * Callable that, when run, passes act a request marking the delivery failed. The request keeps its
 * driverId and attaches a fixed note about an absent or unreachable client.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class MarkFailedAction(
    private val vm: CaisseVm,
    private val delivery: Repo.Delivery,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val reloadState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        act(vm, scope, busyState, reloadState) {
            vm.repo.deliveryStatus(delivery, "failed", delivery.driverId, "Client absent ou injoignable")
        }
    }
}
