/*
 * Renders one row of a lazy customer list by index, pairing each customer with a remembered
 * CustomerPickAction built from the view model and the close callback.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ci.digitera.thyrka.caisse.data.Repo

class CustomerPickerItem(
    private val items: List<Repo.Customer>,
    private val vm: CaisseVm,
    private val onClose: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val customer = items[index]
        // Rebuilt only when vm, customer or onClose changes.
        val action = remember(vm, customer, onClose) {
            CustomerPickAction(vm, customer, onClose)
        }

        CustomerRow(customer, action)
    }
}
