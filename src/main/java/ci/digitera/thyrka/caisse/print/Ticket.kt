/*
 * Builds the printed documents of the till as lists of fixed-width text lines: customer receipts,
 * table bills, kitchen or bar tickets and closing reports. It then renders those lines either as a
 * plain-text preview or as an ESC/POS byte stream. Every template shares the private helpers
 * between (left and right aligned rows) and wrap (word wrapping). Each template marks special
 * lines with a three-character prefix that preview and escpos interpret. Because widths are baked
 * into the strings, the same cols value, normally taken from columns(), should be passed to both
 * the template and preview.
 */
package ci.digitera.thyrka.caisse.print

import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.LocalSale
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.ShopInfo
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import kotlin.math.max

/**
 * Les gabarits sont produits en lignes de texte (`receiptLines`, `billLines`, ...), puis rendus
 * en aperçu (`preview`) ou convertis en ESC/POS (`escpos`). Les lignes préfixées `## ` (centré,
 * gras), `#! ` (gras, agrandi) et `#c ` (centré) reçoivent une mise en page dédiée.
 */
object Ticket {
    /**
     * The encoding that text() uses must match the code page selected in escpos, so accented
     * French text such as é or û prints correctly.
     */
    private val cp1252 = Charset.forName("windows-1252")

    // ——— Gabarits ———

    fun receiptLines(shop: ShopInfo, s: LocalSale, cols: Int, copy: Boolean = false): List<String> {
        val l = ArrayList<String>()
        l.center(shop.name)
        shop.address?.let { for (a in wrap(it, cols)) l += "#c $a" }
        shop.phone?.let { l += "#c Tél. $it" }
        l += "-".repeat(cols)
        // The server number is preferred; the local number is printed only when the sale has no
        // server number, and the next line flags that case.
        l += between("Ticket", s.serverNumber ?: s.number, cols)
        if (s.serverNumber == null) l += between("", "(enregistré sur la tablette)", cols)
        l += between(Dates.local(s.occurredAt), s.cashierName.take(cols / 2), cols)
        if (copy) l.center("DUPLICATA")
        l += "-".repeat(cols)
        for (ln in s.lines) {
            // Whole quantities print without decimals, so 2.0 gives "2" while 1.5 stays "1.5".
            val qty = if (ln.quantity % 1.0 == 0.0) "${ln.quantity.toLong()}" else "${ln.quantity}"
            val total = Money.plain(ln.total)
            val lib = "$qty x ${ln.label}"
            // The wrap width reserves room for the amount plus one space, so the first wrapped
            // piece fits beside it on the same row.
            val wrapped = wrap(lib, cols - total.length - 1)
            l += between(wrapped.first(), total, cols)
            for (rest in wrapped.drop(1)) l += "  $rest"
            if (ln.quantity != 1.0) l += "    à ${Money.plain(ln.unitPrice)}"
        }
        l += "-".repeat(cols)
        // The subtotal row is shown only when at least one reduction follows it.
        if (s.discount != null || s.couponAmount > 0 || s.pointsAmount > 0)
            l += between("Sous-total", Money.plain(s.subtotal), cols)
        s.discount?.let {
            val lib = "Remise" + if (it.kind == "percent") " ${Money.plain(it.value)} %" else ""
            // The discount amount is derived rather than stored: with a subtotal of 10000, a total
            // of 8000, a coupon of 500 and 0 in points, this prints -1500.
            l += between(lib, "-" + Money.plain(s.subtotal - s.total - s.couponAmount - s.pointsAmount), cols)
        }
        if (s.couponAmount > 0) l += between("Coupon ${s.couponCode.orEmpty()}", "-" + Money.plain(s.couponAmount), cols)
        if (s.pointsAmount > 0) l += between("Fidélité ${s.redeemPoints} pts", "-" + Money.plain(s.pointsAmount), cols)
        // Enlarged lines are laid out over cols / 2 because escpos prints them at double width.
        l += "#! " + between("TOTAL", Money.fcfa(s.total), cols / 2)
        s.payments.forEach { p ->
            l += between(Methods.label(p.method), Money.plain(p.amount), cols)
            // The tendered and change rows appear only for cash that was overpaid.
            if (p.method == "cash" && p.tendered != null && p.tendered > p.amount) {
                l += between("  Reçu", Money.plain(p.tendered), cols)
                l += between("  Rendu", Money.plain(p.change), cols)
            }
            p.reference?.let { l += "  Réf. $it" }
        }
        s.customerName?.let { l += between("Client", it.take(cols - 8), cols) }
        if (s.due > 0) l += "#! " + between("RESTE DÛ", Money.fcfa(s.due), cols / 2)
        if (shop.taxEnabled && shop.taxRate > 0) {
            // The tax is extracted from a tax-inclusive total: a total of 11800 at a rate of 18
            // gives round(11800 * 18 / 118) = 1800.
            val tax = Math.round(s.total * shop.taxRate / (100 + shop.taxRate)).toDouble()
            l += between("Dont ${shop.taxLabel} ${Money.plain(shop.taxRate)} %", Money.plain(tax), cols)
        }
        l += ""
        shop.footer?.let { for (a in wrap(it, cols)) l += "#c $a" }
        l.center("Merci de votre visite")
        return l
    }

    private fun ArrayList<String>.center(s: String) = add("## $s")

    fun billLines(
        shop: ShopInfo, table: String, number: String, lines: List<Triple<String, Double, Double>>,
        total: Double, cols: Int,
    ): List<String> {
        val l = mutableListOf<String>()
        l += "## ${shop.name}"
        l += "## ADDITION"
        l += between("Table $table", number, cols)
        // Bills carry the time at which they are printed, not the time of a sale.
        l += Dates.local(System.currentTimeMillis())
        l += "-".repeat(cols)
        for ((name, qty, amount) in lines) {
            val q = if (qty % 1.0 == 0.0) "${qty.toLong()}" else "$qty"
            val t = Money.plain(amount)
            val wrapped = wrap("$q x $name", cols - t.length - 1)
            l += between(wrapped.first(), t, cols)
            for (r in wrapped.drop(1)) l += "  $r"
        }
        l += "-".repeat(cols)
        l += "#! " + between("TOTAL", Money.fcfa(total), cols / 2)
        l += ""
        l += "#c Ce document n'est pas un ticket de caisse."
        return l
    }

    fun kitchenLines(
        station: String, label: String, number: String, waiter: String?,
        items: List<Triple<Double, String, String?>>, cols: Int, reprint: Boolean = false,
    ): List<String> {
        val l = mutableListOf<String>()
        l += "## " + (if (station == "bar") "BON BAR" else "BON CUISINE")
        if (reprint) l += "## (RÉIMPRESSION)"
        // The label is cut to half width because the enlarged mode doubles the character width.
        l += "#! " + label.take(cols / 2)
        l += between("Commande $number", Dates.local(System.currentTimeMillis(), "HH:mm"), cols)
        if (waiter != null) l += "Serveur : $waiter"
        l += "=".repeat(cols)
        for ((qty, name, note) in items) {
            val q = if (qty % 1.0 == 0.0) "${qty.toLong()}" else "$qty"
            // Each item is wrapped at half width less the two spaces that indent continuation
            // lines, and printed enlarged.
            wrap("$q x $name", cols / 2 - 2).forEachIndexed { i, line -> l += "#! " + (if (i == 0) line else "  $line") }
            // Notes stay at normal size and are wrapped across the full width.
            if (!note.isNullOrBlank()) for (r in wrap(">> $note", cols)) l += r
        }
        l += "=".repeat(cols)
        l += ""
        return l
    }

    fun closingLines(shop: ShopInfo, title: String, rows: List<Pair<String, String>>, cols: Int): List<String> {
        val l = mutableListOf<String>()
        l += "## ${shop.name}"
        l += "## $title"
        l += "-".repeat(cols)
        // A row with an empty value prints its key alone, without alignment.
        for ((k, v) in rows) l += if (v.isEmpty()) k else between(k, v, cols)
        l += "-".repeat(cols)
        l += ""
        l += "Signature caissier :"; l += ""; l += "Signature responsable :"
        return l
    }

    // ——— Synthèse tablette (aperçu) ———

    fun preview(lines: List<String>, cols: Int): String = lines.joinToString("\n") { ln ->
        when {
            // Text is left-padded to (cols + length) / 2 to centre it: with 32 columns and 10
            // characters it is padded to 21, which adds 11 spaces. Text wider than cols is left
            // unchanged.
            ln.startsWith("## ") -> ln.substring(3).let { it.padStart((cols + it.length) / 2) }
            ln.startsWith("#! ") -> ln.substring(3)
            ln.startsWith("#c ") -> ln.substring(3).let { it.padStart((cols + it.length) / 2) }
            else -> ln
        }
    }

    // ——— ESC/POS ———

    fun escpos(lines: List<String>, openDrawer: Boolean = false): ByteArray {
        val out = ByteArrayOutputStream()
        // Each Int passed to raw() is written as a single byte, its low eight bits.
        fun raw(vararg b: Int) = b.forEach { out.write(it) }
        fun text(s: String) = out.write((s + "\n").toByteArray(cp1252))
        raw(0x1B, 0x40)            // init
        raw(0x1B, 0x74, 16)        // code page Windows-1252
        for (ln in lines) when {
            // Centring and emphasis are switched on before the text and reset afterwards, so the
            // next line prints with the default style.
            ln.startsWith("## ") -> { raw(0x1B, 0x61, 1, 0x1B, 0x45, 1); text(ln.substring(3)); raw(0x1B, 0x45, 0, 0x1B, 0x61, 0) }
            // ESC ! 0x30 selects double height and double width, which is why templates lay these
            // lines out at half width.
            ln.startsWith("#! ") -> { raw(0x1B, 0x45, 1, 0x1B, 0x21, 0x30); text(ln.substring(3)); raw(0x1B, 0x21, 0, 0x1B, 0x45, 0) }
            ln.startsWith("#c ") -> { raw(0x1B, 0x61, 1); text(ln.substring(3)); raw(0x1B, 0x61, 0) }
            else -> text(ln)
        }
        // The feed, the cut and the optional drawer pulse come after all lines, so the drawer
        // opens only once the ticket has been printed.
        raw(0x1B, 0x64, 4)         // avance
        raw(0x1D, 0x56, 66, 0)     // coupe partielle
        if (openDrawer) raw(0x1B, 0x70, 0, 25, 250)
        return out.toByteArray()
    }

    /** Séquence seule d'ouverture de tiroir, si besoin d'un envoi distinct. */
    fun drawerKick(): ByteArray = byteArrayOf(0x1B, 0x40, 0x1B, 0x70, 0, 25, 250.toByte())

    // ——— Layout texte ———

    /** Ligne `gauche ............ droite`, tronquée à gauche si nécessaire. */
    private fun between(left: String, right: String, width: Int): String {
        // For example, between("Ticket", "42", 32) has a gap of 24, giving "Ticket", then 24
        // spaces, then "42".
        val gap = width - left.length - right.length
        // When the gap falls below one, the left text is cut so that the row is still width
        // characters long, with one space before the right text.
        return if (gap >= 1) left + " ".repeat(gap) + right
        else left.take(max(0, width - right.length - 1)) + " " + right
    }

    /** Coupe un texte libre en lignes de `width` caractères ; les mots trop longs sont découpés. */
    private fun wrap(text: String, width: Int): List<String> {
        // Widths of 4 or less return the text unwrapped, as a single line.
        if (width <= 4) return listOf(text)
        val out = mutableListOf<String>()
        var cur = StringBuilder()
        for (word in text.split(' ')) {
            var w = word
            // A word longer than the width is first flushed from the current line and then cut
            // into chunks of width characters; only the remainder continues.
            while (w.length > width) {
                if (cur.isNotEmpty()) { out += cur.toString(); cur = StringBuilder() }
                out += w.take(width)
                w = w.drop(width)
            }
            // The current line is flushed when adding a space and the word would exceed the width:
            // wrap("2 x Poulet braisé", 10) gives "2 x Poulet" and "braisé".
            if (cur.length + (if (cur.isEmpty()) 0 else 1) + w.length > width) {
                out += cur.toString(); cur = StringBuilder()
            }
            if (cur.isNotEmpty()) cur.append(' ')
            cur.append(w)
        }
        if (cur.isNotEmpty()) out += cur.toString()
        // Empty input yields a single empty line, so callers that use first() always get an
        // element.
        return out.ifEmpty { listOf("") }
    }

    /**
     * A paperWidth of 80 or more gives 48 columns; anything smaller gives 32.
     */
    fun columns(paperWidth: Int): Int = if (paperWidth >= 80) 48 else 32
}
