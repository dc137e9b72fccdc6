/*
 * Callable that, when run, stores its delivery in the dispatching state; it makes no repository
 * call itself.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo

internal class DispatchDeliveryAction(
    private val delivery: Repo.Delivery,
    private val dispatchingState: MutableState<Repo.Delivery?>,
) : () -> Unit {
    override fun invoke() {
        dispatchingState.value = delivery
    }
}
