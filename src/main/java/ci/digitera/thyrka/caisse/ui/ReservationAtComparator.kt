/*
 * Orders reservations ascending by their at value, so earlier times sort first.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

class ReservationAtComparator<T> : Comparator<Repo.Reservation> {
    override fun compare(a: Repo.Reservation, b: Repo.Reservation): Int {
        return compareValues(a.at, b.at)
    }
}
