/*
 * Saves the reservation form's values through the repository, then announces the save and closes
 * the form. If the save throws, the exception's message goes into the error state instead.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

internal suspend fun saveReservationForm(
    vm: CaisseVm,
    reservation: Repo.Reservation?,
    party: Int,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    onClose: () -> Unit,
    name: MutableState<String>,
    phone: MutableState<String>,
    tableId: MutableState<String?>,
    note: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // When reservation is null, this is a new reservation: id and version are sent as null and
        // duration defaults to 90. Date and time are combined in zone and sent as epoch
        // milliseconds.
        vm.repo.saveReservation(
            reservation?.id, name.value, phone.value, party,
            date.atTime(time).atZone(zone).toInstant().toEpochMilli(), reservation?.duration ?: 90,
            tableId.value, note.value, reservation?.version
        )
        vm.say("Réservation de ${name.value} enregistrée.")
        onClose()
    } catch (e: Exception) {
        // onClose runs only after a successful save, so on failure the form stays open and shows
        // this message.
        error.value = e.message ?: "Enregistrement impossible."
    } finally {
        // busy is cleared on both success and failure.
        busy.value = false
    }
}
