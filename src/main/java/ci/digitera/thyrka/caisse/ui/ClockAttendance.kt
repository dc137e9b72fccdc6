/*
 * Sends the staff member's clock-in with the typed PIN and the photo from png(). On success it
 * clears the PIN and selected person and bumps reload; on failure it shows the error message or
 * "Pointage impossible."
 */
package ci.digitera.thyrka.caisse.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Staff

internal suspend fun clockAttendance(
    vm: CaisseVm,
    person: Staff,
    photo: Bitmap,
    pin: MutableState<String>,
    result: MutableState<String?>,
    who: MutableState<Staff?>,
    error: MutableState<String?>,
    reload: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    try {
        val message = vm.repo.clock(person, pin.value, photo.png())
        result.value = message; who.value = null; pin.value = ""; error.value = null; reload.value++
    } catch (e: Exception) {
        error.value = e.message ?: "Pointage impossible."
    } finally {
        // Runs after success and failure alike, so busy is always cleared.
        busy.value = false
    }
}

/** La photo du pointage en PNG, telle que Repo.clock l'envoie. */
private fun Bitmap.png(): ByteArray =
    java.io.ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
