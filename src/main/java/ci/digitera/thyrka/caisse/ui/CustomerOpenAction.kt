/*
 * Click handler that marks a customer as the open one by writing its id into shared state.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo

internal class CustomerOpenAction(
    private val customer: Repo.Customer,
    private val openState: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        openState.value = customer.id
    }
}
