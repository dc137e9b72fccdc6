/*
 * Holds one sale recorded on the device: its cart lines, payments, optional discount, totals and
 * sync fields (status, error, attempts, serverNumber). toJson turns it into the server payload.
 * That payload leaves out the sync fields, subtotal, total and the customer and coupon display
 * fields. The offline value sent comes from the argument, not from the offline field. Nullable
 * values are written as JSONObject.NULL, so their keys are still present.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A sale recorded locally, with its sync state.
 */
data class LocalSale(
    val key: String,
    val number: String,
    val cashierId: String,
    val cashierName: String,
    val occurredAt: Long,
    val sessionId: String?,
    val lines: List<CartLine>,
    val payments: List<Payment>,
    val discount: Discount?,
    val subtotal: Double,
    val total: Double,
    val status: String,
    val serverNumber: String?,
    val error: String?,
    val attempts: Int,
    val offline: Boolean,
    val customerId: String? = null,
    val customerName: String? = null,
    val couponCode: String? = null,
    val couponAmount: Double = 0.0,
    val redeemPoints: Int = 0,
    val pointsAmount: Double = 0.0,
) {
    /**
     * Change is summed over all payments and recomputed on each read.
     */
    val change: Double get() = payments.sumOf { it.change }
    /**
     * The amount still owed, clamped at zero before rounding to cents. For example, a total of
     * 5000 with 3000 paid gives 2000, and overpayment gives 0.
     */
    val due: Double get() = Money.round((total - payments.sumOf { it.amount }).coerceAtLeast(0.0))

    /** Payload sent to the server for this sale. */
    fun toJson(offlineFlag: Boolean): JSONObject = JSONObject()
        .put("key", key)
        .put("number", number)
        .put("cashierId", cashierId)
        .put("occurredAt", Dates.iso(occurredAt))
        .put("offline", offlineFlag)
        .put("cashSessionId", sessionId ?: JSONObject.NULL)
        .put("items", JSONArray().apply {
            // Writes one item per cart line. Choices become null when empty, otherwise an array of
            // choice ids.
            lines.forEach {
                put(JSONObject()
                    .put("productId", it.product.id)
                    .put("quantity", it.quantity)
                    .put("unitPrice", Money.round(it.unitPrice))
                    .put("choices", if (it.choices.isEmpty()) JSONObject.NULL
                        else JSONArray(it.choices.map { c -> c.id }))
                )
            }
        })
        .put("payments", JSONArray().apply {
            // Amounts are sent as stored, without the rounding applied to unitPrice.
            payments.forEach {
                put(JSONObject()
                    .put("method", it.method)
                    .put("amount", it.amount)
                    .put("amountTendered", it.tendered ?: JSONObject.NULL)
                    .put("providerReference", it.reference ?: JSONObject.NULL)
                )
            }
        })
        .put("discount", discount?.let {
            JSONObject()
                .put("kind", it.kind).put("value", it.value).put("reason", it.reason)
                .apply {
                    // The approver username and PIN are sent only when a PIN exists. approvalId is
                    // added independently.
                    if (it.approverPin != null) {
                        put("approverUsername", it.approverUsername)
                        put("approverPin", it.approverPin)
                    }
                    if (it.approvalId != null) put("approvalId", it.approvalId)
                }
        } ?: JSONObject.NULL)
        .put("customerId", customerId ?: JSONObject.NULL)
        .put("couponCode", couponCode ?: JSONObject.NULL)
        .put("redeemPoints", if (redeemPoints > 0) redeemPoints else JSONObject.NULL)
}
