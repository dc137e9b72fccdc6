/*
 * Reloads one order by id and stores it in the shared state, while a failed fetch leaves the
 * previous value untouched.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

internal class RefreshOrder(private val vm: CaisseVm, private val cur: Repo.OrderInfo, private val orderState: MutableState<Repo.OrderInfo?>) {
    suspend operator fun invoke() {
        runCatching { vm.repo.order(cur.id) }.getOrNull()?.let { orderState.value = it }
    }
}
