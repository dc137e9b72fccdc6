/*
 * Suspending wrapper that forwards every argument unchanged and in the same order to `runRefund`,
 * so it can only be called from a coroutine.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.refundSale as refundSaleWork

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

/** Rembourse [sale] sur la session ouverte ; le motif est le choix [reason], précisé par [input]. */
internal suspend fun runRefund(
    vm: CaisseVm,
    sale: Repo.ServerSale,
    refundAmount: Double,
    items: List<Pair<String, Double>>,
    mode: MutableState<String>,
    reason: MutableState<String>,
    method: MutableState<String>,
    input: String
) {
    val token = vm.repo.onlineToken ?: throw IllegalStateException("Reconnectez-vous avec Internet pour rembourser.")
    val why = listOf(reason.value, input.trim()).filter { it.isNotEmpty() }.joinToString(" : ")
    vm.repo.refundSaleWork(sale.id, refundAmount, method.value, why, vm.session?.id, null, items, token)
    vm.say("Remboursement de ${Money.fcfa(refundAmount)} enregistré.")
    mode.value = ""; reason.value = ""
}
