/*
 * Turns a payment into its method's label, as a (Payment) -> CharSequence function.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Payment

/** Libellé du moyen de paiement. */
private object PaymentMethodLabel : (Payment) -> CharSequence {
    override fun invoke(p: Payment): CharSequence = Methods.label(p.method)
}
