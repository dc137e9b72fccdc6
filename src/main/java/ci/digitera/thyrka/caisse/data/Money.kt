/*
 * round keeps two decimals. fcfa and plain round to whole units and group thousands in French
 * style, with plain spaces as separators.
 */
package ci.digitera.thyrka.caisse.data

import java.text.NumberFormat
import java.util.Locale

// ----------------------------------------------------------------------
// Money — FCFA, whole units, "F" suffix.
// ----------------------------------------------------------------------

object Money {
    private val fmt: NumberFormat = NumberFormat.getIntegerInstance(Locale.FRANCE)

    /**
     * For example, 1999.996 becomes 199999.6, then 200000, then 2000.0.
     */
    fun round(v: Double) = Math.round(v * 100.0) / 100.0

    fun fcfa(v: Double): String =
        fmt.format(Math.round(v)).replace('\u202F', ' ').replace('\u00A0', ' ') + " F"

    /** Number only, no "F". */
    fun plain(v: Double): String =
        fmt.format(Math.round(v)).replace('\u202F', ' ').replace('\u00A0', ' ')
}
