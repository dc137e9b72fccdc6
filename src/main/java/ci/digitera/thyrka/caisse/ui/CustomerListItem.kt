/*
 * Renders one lazy list row by index, with a click action that stores that customer's id in the
 * shared openState.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ci.digitera.thyrka.caisse.data.Repo

class CustomerListItem(
    private val items: List<Repo.Customer>,
    private val openState: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val customer = items[index]
        // Keyed only on customer, so the action is recreated when the row's customer changes.
        val action = remember(customer) {
            CustomerOpenAction(customer, openState)
        }

        CustomerRow(customer, action)
    }
}
