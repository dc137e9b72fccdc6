/*
 * Creates a delivery from the form fields and passes the returned string to onClose; failures go
 * to error.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.createDeliveryBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitDeliveryForm(
    onClose: (String) -> Unit,
    vm: CaisseVm,
    name: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    landmark: MutableState<String>,
    fee: MutableState<String>,
    note: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Fee text that doesn't parse as a number, blank included, is sent as 0.0.
        onClose(
            withContext(Dispatchers.IO) {
                vm.repo.createDeliveryBody(
                    name.value,
                    phone.value,
                    address.value,
                    landmark.value,
                    fee.value.toDoubleOrNull() ?: 0.0,
                    note.value,
                )
            },
        )
    } catch (e: Exception) {
        error.value = e.message ?: "Création impossible."
    } finally {
        // Runs on both paths, so busy is reset either way.
        busy.value = false
    }
}
