/*
 * Checks how Money rounds and formats amounts, then lays out one sale with Ticket for both paper
 * widths. It asserts line widths, wrapping of a long dish name, the total and change lines, and
 * the start of the printer byte stream.
 */
package ci.digitera.thyrka.caisse.print

import ci.digitera.thyrka.caisse.data.CartLine
import ci.digitera.thyrka.caisse.data.LocalSale
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Payment
import ci.digitera.thyrka.caisse.data.Product
import ci.digitera.thyrka.caisse.data.ShopInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Amounts as printed, and receipts laid out for the paper widths the printer settings offer. */
class TicketTest {
    @Test fun money() {
        // Whole francs grouped by spaces with an " F" suffix; plain rounds 999.5 up to 1 000 and
        // adds no suffix.
        assertEquals("1 234 567 F", Money.fcfa(1234567.4))
        assertEquals("1 000", Money.plain(999.5))
        // Delta 0.0 demands exact equality: rounding to two decimals turns 1999.996 into 2000.0
        // and 10/3 into 3.33.
        assertEquals(2000.0, Money.round(1999.996), 0.0)
        assertEquals(3.33, Money.round(10.0 / 3), 0.0)
    }

    @Test fun receipt() {
        val name = "Poulet braisé entier, attiéké, alloco et sauce maison"
        fun line(uid: Long, n: String, price: Double, q: Double) =
            CartLine(uid, Product("p$uid", n, price, null, null, "Plats", "none", false, emptyList(), emptyList()), q)
        val sale = LocalSale("k", "T-000007", "u1", "Ana", 0L, null, listOf(line(1, name, 4500.0, 2.0), line(2, "Eau", 1500.0, 1.0)),
            listOf(Payment("cash", 10500.0, 20000.0)), null, 10500.0, 10500.0, "pending", null, null, 0, true)
        val shop = ShopInfo("Maquis Test", "Rue 12", null, null, "XOF", false, 0.0, "TVA")
        for (paper in listOf(58, 80)) {
            val cols = Ticket.columns(paper)
            val lines = Ticket.receiptLines(shop, sale, cols)
            for (l in lines) {
                // Lines marked "#! " must fit half the columns; other marker prefixes are stripped
                // and the text checked against full width.
                val (text, width) = if (l.startsWith("#! ")) l.substring(3) to cols / 2 else l.removePrefix("## ").removePrefix("#c ") to cols
                assertTrue("$cols : « $text »", text.length <= width)
            }
            val first = lines.indexOfFirst { it.startsWith("2 x Poulet") }
            assertTrue(lines[first].length == cols && lines[first].endsWith(" 9 000"))
            // Continuation lines start with two spaces; rejoining their trimmed text must rebuild
            // the whole name, so wrapping drops no words.
            val rest = lines.drop(first + 1).takeWhile { it.startsWith("  ") && !it.startsWith("    à") }
            assertTrue(rest.isNotEmpty())
            assertEquals("2 x $name", (listOf(lines[first].removeSuffix("9 000").trim()) + rest.map { it.trim() }).joinToString(" "))
            // "TOTAL" (5) plus padding cols/2 − 13 plus "10 500 F" (8) fills exactly cols/2.
            assertTrue(lines.contains("#! TOTAL" + " ".repeat(cols / 2 - 13) + "10 500 F"))
            assertTrue(lines.any { it.startsWith("  Rendu") && it.endsWith(" 9 500") })
        }
        val bytes = Ticket.escpos(listOf("## Maquis", "Poulet braisé"))
        // The stream must open with these fixed five bytes, and the é must appear as the single
        // byte 0xE9, which a UTF-8 encoding never contains.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 16), bytes.copyOf(5))
        assertTrue(bytes.contains(0xE9.toByte()))
    }
}
