/*
 * Checks that ReservationAtComparator puts reservations in order of start time.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pure rules the screens rest on: reservation order. */
class ScreenRulesTest {
    @Test fun reservationsByTime() {
        fun r(id: String, at: Long) = Repo.Reservation(id, id, null, 2, at, 90, null, null, "booked", null, null, 1)
        // 32 400 000, 43 200 000 and 72 000 000 ms are 09:00, 12:00 and 20:00; the list is given
        // latest first.
        val day = listOf(r("soir", 72_000_000), r("midi", 43_200_000), r("matin", 32_400_000))
        assertEquals(listOf("matin", "midi", "soir"), day.sortedWith(ReservationAtComparator<Any>()).map { it.id })
    }
}
