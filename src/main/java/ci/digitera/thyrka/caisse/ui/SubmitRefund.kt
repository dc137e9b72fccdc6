/*
 * Suspending wrapper that forwards every argument unchanged and in the same order to `runRefund`,
 * so it can only be called from a coroutine.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

import kotlin.Pair

// Hands the entered value together with the dialog state over to the refund run
internal suspend fun submitRefund(
    vm: CaisseVm,
    sale: Repo.ServerSale,
    refundAmount: Double,
    items: List<Pair<String, Double>>,
    mode: MutableState<String>,
    reason: MutableState<String>,
    method: MutableState<String>,
    input: String
) {
    // Any exception from `runRefund` reaches the caller.
    runRefund(vm, sale, refundAmount, items, mode, reason, method, input)
}
