/*
 * Saves a coupon through the repository, announces success and calls onSaved, or otherwise writes
 * the error message into errorState.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

suspend fun saveCoupon(
    vm: CaisseVm,
    previous: Repo.Coupon?,
    coupon: Repo.Coupon,
    onSaved: () -> Unit,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        vm.repo.saveCoupon(previous?.id, coupon)
        vm.say("Coupon ${coupon.code} enregistré.")
        onSaved()
    } catch (error: Exception) {
        errorState.value = error.message ?: "Enregistrement impossible."
    } finally {
        // This runs in finally, so busyState returns to false after both success and failure.
        busyState.value = false
    }
}
