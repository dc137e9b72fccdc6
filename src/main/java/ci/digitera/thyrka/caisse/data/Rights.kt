/*
 * Holds the verdict on whether a sale may be recorded, along with the message and timing that
 * explain it.
 */
package ci.digitera.thyrka.caisse.data

/**
 * effectiveNow defaults to the clock reading at construction, in epoch ms, unless the caller
 * passes one.
 */
data class Rights(
    /** May a sale be recorded right now? */
    val canSell: Boolean,
    /** Reason shown to the user. */
    val message: String?,
    val blockedBy: String? = null,
    val warning: Boolean = false,
    /** Grace deadline (epoch ms). */
    val graceUntil: Long = 0,
    val effectiveNow: Long = System.currentTimeMillis(),
)
