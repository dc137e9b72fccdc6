/*
 * Opens the delivery tied to a given order, if one exists.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo

internal suspend fun findDeliveryForOrder(
    vm: CaisseVm,
    orderId: String,
    openOrder: MutableState<Repo.Delivery?>,
) {
    // Fetch failures and no match both leave openOrder unchanged.
    val delivery = runCatching { vm.repo.deliveries(false).firstOrNull { it.orderId == orderId } }.getOrNull()
    delivery?.let { openOrder.value = it }
}
