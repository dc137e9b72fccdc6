/*
 * Callable that, when run, puts its delivery into the open-order state, so anything observing that
 * state sees it chosen.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo

internal class OpenDeliveryAction(
    private val delivery: Repo.Delivery,
    private val openOrderState: MutableState<Repo.Delivery?>,
) : () -> Unit {
    override fun invoke() {
        openOrderState.value = delivery
    }
}
