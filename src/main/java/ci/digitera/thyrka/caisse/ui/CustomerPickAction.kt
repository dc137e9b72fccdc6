/*
 * Click handler that attaches a customer to the current sale, then closes the picker.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

internal class CustomerPickAction(
    private val vm: CaisseVm,
    private val customer: Repo.Customer,
    private val onClose: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        if (vm.customer?.id != customer.id) vm.points = null
        vm.customer = customer
        onClose()
    }
}
