/*
 * Converts between epoch milliseconds and ISO-8601 text, and formats milliseconds for
 * French-locale display.
 */
package ci.digitera.thyrka.caisse.data

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Dates ISO ↔ millis ; affichage local. */
object Dates {
    /**
     * SimpleDateFormat is not thread-safe, so this shared UTC instance is only used inside the
     * synchronized block in iso.
     */
    private val isoOut = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun iso(ms: Long): String = synchronized(isoOut) { isoOut.format(Date(ms)) }

    fun parse(s: String?): Long? {
        // Blank input and the literal text null both yield null.
        if (s.isNullOrBlank() || s == "null") return null
        // Tries the offset form, then the instant form, then the zone-less form read as UTC, and
        // returns null if none parses.
        return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s).atZone(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
    }

    fun local(ms: Long, pattern: String = "dd/MM/yyyy HH:mm"): String =
        SimpleDateFormat(pattern, Locale.FRANCE).format(Date(ms))
}
