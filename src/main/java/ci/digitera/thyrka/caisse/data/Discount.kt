/*
 * Describes a discount and computes the amount it takes off a total.
 */
package ci.digitera.thyrka.caisse.data

/** Remise (% ou montant fixe) — la raison est obligatoire. */
data class Discount(
    val kind: String,            // "percent", sinon montant fixe
    val value: Double,
    val reason: String,
    val approverUsername: String? = null,
    val approverPin: String? = null,
    val approverName: String? = null,
    val approvalId: String? = null,
) {
    /**
     * A percent value of 10 on 1234 gives 123.4, rounded to 123; a fixed amount is capped at the
     * total.
     */
    fun amountOn(total: Double): Double = if (kind == "percent") Math.round(total * value / 100.0).toDouble() else minOf(value, total)
}
