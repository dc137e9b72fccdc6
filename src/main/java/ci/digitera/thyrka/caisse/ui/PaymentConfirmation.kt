/*
 * Records a confirm or reject decision on a payment line, either directly when ownConfirm is set
 * or inside asManager with the chosen approver and PIN. On success it announces the result and
 * calls onDone. Any exception becomes the error text, and busy is reset to false whether the call
 * succeeded or failed.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Staff

/** Confirms or rejects a payment line ([decision].second chooses confirm or reject). */
suspend fun paymentConfirmation(
    ownConfirm: Boolean, vm: CaisseVm, pl: Repo.PaymentLine,
    decision: Pair<Repo.PaymentLine, Boolean>, onDone: () -> Unit,
    payText: MutableState<String>, approver: MutableState<Staff?>,
    pin: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        // On the manager path a missing approver makes !! throw, which the catch turns into the
        // error text.
        if (ownConfirm) vm.repo.decidePayment(pl.id, decision.second, payText.value.trim())
        else vm.repo.asManager(approver.value!!, pin.value) { vm.repo.decidePayment(pl.id, decision.second, payText.value.trim(), it) }
        vm.say(if (decision.second) "Paiement de ${Money.fcfa(pl.amount)} confirmé." else "Paiement rejeté.")
        onDone()
    } catch (e: Exception) { error.value = e.message ?: "Opération impossible." }
    finally { busy.value = false }
}
