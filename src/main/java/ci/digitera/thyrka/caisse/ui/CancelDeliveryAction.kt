/*
 * Callable that, when run, passes act a request marking the delivery cancelled. The request sends
 * no driver id and carries a fixed note saying the cancellation came from the tablet.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class CancelDeliveryAction(
    private val vm: CaisseVm,
    private val delivery: Repo.Delivery,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val reloadState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        act(vm, scope, busyState, reloadState) {
            vm.repo.deliveryStatus(delivery, "cancelled", null, "Annulée depuis la tablette")
        }
    }
}
