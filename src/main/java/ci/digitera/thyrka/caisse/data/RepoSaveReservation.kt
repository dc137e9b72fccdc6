/*
 * Creates or updates a reservation and returns the server's parsed copy. The start time goes from
 * epoch milliseconds to an offset date-time string in the device's default time zone.
 */
package ci.digitera.thyrka.caisse.data

import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

internal suspend fun Repo.saveReservation(
    name: String,
    phone: String?,
    party: Int,
    at: Long,
    duration: Int,
    tableId: String?,
    note: String?,
    version: Long?,
    id: String?,
): Repo.Reservation {
    val body = JSONObject()
        .put("name", name.trim())
        .put("phone", phone?.trim()?.ifBlank { null } ?: JSONObject.NULL)
        .put("partySize", party)
        .put(
            "startsAt",
            Instant.ofEpochMilli(at)
                .atZone(ZoneId.systemDefault())
                .toOffsetDateTime()
                .toString(),
        )
        .put("durationMinutes", duration)
        .put("tableId", tableId ?: JSONObject.NULL)
        .put("note", note?.trim()?.ifBlank { null } ?: JSONObject.NULL)
        .put("expectedVersion", version ?: JSONObject.NULL)
    // Only a creation carries a requestId. It is a fresh random UUID on every call, so calling
    // again to retry sends a different id.
    if (id == null) {
        body.put("requestId", UUID.randomUUID().toString())
    }
    val saved = if (id == null) {
        manage("POST", "/api/v1/reservations", body)
    } else {
        manage("PUT", "/api/v1/reservations/$id", body)
    }
    return parseResa(JSONObject(saved))
}
