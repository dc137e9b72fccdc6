/*
 * Tests of rules the tablet enforces by itself, run against the app's repo, its guard and store, a
 * fresh LocalDb and a new CaisseVm. All times are built relative to now, so licence dates and
 * lock-out delays do not depend on when the test runs.
 */
package ci.digitera.thyrka.caisse.data

import androidx.test.core.app.ApplicationProvider
import ci.digitera.thyrka.caisse.CaisseApp
import ci.digitera.thyrka.caisse.ui.CaisseVm
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.util.Base64

/** Rules the tablet applies without a server: enrolment link, licence refusals, PIN lock-out, sales queue, cart. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    private val app = ApplicationProvider.getApplicationContext<CaisseApp>()
    private val now = System.currentTimeMillis()
    /**
     * One day in milliseconds: 24 × 3 600 000.
     */
    private val day = 86_400_000L

    @Test fun enrolLink() {
        // The spaces around the link and the empty fp show that parse trims its input and turns an
        // empty fp into null. Port 8443 stays in baseUrl while 443 is dropped, another scheme
        // gives null, and a missing h or a non-numeric p is handled as the next lines show.
        val l = EnrollLink.parse(" oryka://enroll?c=AB12&h=caisse.example&p=8443&fp= ")!!
        assertEquals(EnrollLink("AB12", "caisse.example", 8443, null), l)
        assertEquals("https://caisse.example:8443", l.baseUrl)
        assertEquals("https://caisse.example", EnrollLink.parse("oryka://enroll?c=A&h=caisse.example&p=443")!!.baseUrl)
        assertNull(EnrollLink.parse("https://enroll?c=A&h=caisse.example"))
        assertNull(EnrollLink.parse("oryka://enroll?c=A")!!.baseUrl)
        assertEquals("https://caisse.example", EnrollLink.parse("oryka://enroll?c=A&h=caisse.example&p=x")!!.baseUrl)
    }

    /**
     * Builds a snapshot with a 72-hour offline limit and the given licence fields, received at
     * receivedAt.
     */
    private fun snap(lic: String, receivedAt: Long = now) = Snapshot.parse(
        """{"device":{"maxOfflineHours":72},"establishment":{},"products":[],"staff":[],"license":{$lic}}""", receivedAt)

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    @Test fun licenceRefusals() {
        val guard = app.repo.guard
        // With no snapshot at all the guard blocks as offline.
        assertEquals("offline", guard.evaluate(null).blockedBy)
        val suspended = guard.evaluate(snap(""""state":"suspended""""))
        assertEquals("suspended" to false, suspended.blockedBy to suspended.canSell)

        // Both the validity (10 days ago) and the grace (3 days ago) are in the past.
        val ended = """"validUntil":"${Dates.iso(now - 10 * day)}","graceUntil":"${Dates.iso(now - 3 * day)}""""
        val past = guard.evaluate(snap(ended))
        assertEquals("license" to false, past.blockedBy to past.canSell)
        assertTrue(past.message!!.startsWith("Abonnement terminé"))

        // Signed licence whose signature does not verify (key pair made here, private part unused): no grace from it.
        val payload = b64("""{"validUntil":"${Dates.iso(now + 365 * day)}","graceDays":30}""".toByteArray())
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded
        // Quotes are escaped so the signed object can sit as a JSON string value inside the
        // licence object.
        val signed = """{"payload":"$payload","signature":"${b64(ByteArray(64) { 0x11 })}"}""".replace("\"", "\\\"")
        val bogus = guard.evaluate(snap("""$ended,"canOperate":false,"signed":"$signed","publicKey":"${b64(key)}""""))
        assertFalse(bogus.canSell)
        // The grace end still comes from the plain fields, not from the 30 graceDays in the
        // payload.
        assertEquals(past.graceUntil, bogus.graceUntil)
        assertTrue(bogus.message!!.startsWith("Abonnement terminé"))

        // The licence is valid for 30 more days, but the snapshot is 73 hours old, past the
        // 72-hour limit, so the guard blocks as offline.
        val offline = guard.evaluate(snap(""""validUntil":"${Dates.iso(now + 30 * day)}"""", now - 73 * 3_600_000L))
        assertEquals("offline" to false, offline.blockedBy to offline.canSell)
    }

    @Test fun pinLockOut() = runBlocking {
        val store = app.repo.store
        // Eleven failures in a row; after each one, the remaining lock time is read in whole
        // minutes, with 0 meaning not locked.
        val minutes = (1..11).map {
            store.failure("u1")
            store.lockedUntil("u1").let { if (it == 0L) 0L else Math.round((it - System.currentTimeMillis()) / 60_000.0) }
        }
        // Four failures lock nothing, the fifth locks 5 minutes, each further failure doubles the
        // lock, and from the tenth on it stays at 160.
        assertEquals(listOf(0L, 0, 0, 0, 5, 10, 20, 40, 80, 160, 160), minutes)
        // Login is refused with the lock-out message while the lock runs, whatever PIN is given.
        val r = app.repo.login(Staff("u1", "ana", "Ana", emptyList(), emptySet(), "1"), "1234")
        assertTrue((r as LoginResult.Failed).message.startsWith("Trop de PIN faux"))
    }

    @Test fun salesQueue() {
        val db = LocalDb(app)
        val line = CartLine(1, Product("p1", "Attiéké", 1500.0, null, null, "Plats", "none", false, emptyList(), emptyList()), 2.0)
        // The line costs 2 × 1500 = 3000; the cash payment covers 3000 with 5000 tendered, so the
        // change read back is 2000.
        db.insertSale(LocalSale("k1", "T-000001", "u1", "Ana", now, null, listOf(line), listOf(Payment("cash", 3000.0, 5000.0)),
            null, 3000.0, 3000.0, "pending", null, null, 0, true))
        val kept = db.pendingSales().single()
        assertEquals("k1" to 3000.0, kept.key to kept.lines.single().total)
        assertEquals(2000.0, kept.payments.single().change, 0.0)
        // A failed send waits for its next try; the full list still holds it.
        db.markRetry("k1", "délai", 1)
        // By default, pendingSales leaves out a sale that is waiting for its retry.
        assertTrue(db.pendingSales().isEmpty())
        assertEquals(listOf("k1"), db.pendingSales(all = true).map { it.key })
        // markSent reports one updated sale.
        assertEquals(1, db.markSent("k1", "F-42"))
        assertTrue(db.pendingSales(all = true).isEmpty())
        assertEquals(0 to 1, db.countByStatus("pending") to db.countByStatus("sent"))
        assertEquals("F-42", db.salesSince(0).single().serverNumber)
    }

    @Test fun cartTotals() {
        val vm = CaisseVm(app)
        val p = Product("p1", "Pizza", 1500.0, 1200.0, "Promo", "Plats", "none", false, emptyList(), emptyList())
        // The two plain adds merge into one line of 2 at the promo price, 2 × 1200 = 2400. The add
        // with an option makes a separate line, 1200 + 300 = 1500.
        vm.add(p); vm.add(p); vm.add(p, listOf(OptChoice("c1", "Grande", 300.0)))
        assertEquals(listOf(2400.0, 1500.0), vm.cart.map { it.total })
        vm.discount = Discount("percent", 12.5, "fidélité")
        // 12.5 % of 3900 is 487.5, taken as 488, so the total is 3412.
        assertEquals(3900.0 - 488.0, vm.total, 0.0)
        vm.discount = Discount("amount", 5000.0, "geste")
        // A 5000 discount on 3900 leaves the total at 0, not negative.
        assertEquals(0.0, vm.total, 0.0)
        // Points that fit 95 % of 3900 no longer fit once the 1500 line is gone.
        vm.points = 10 to 3000.0
        // cart[1] is the 1500 line with quantity 1, so this removes it. 95 % of the remaining 2400
        // is 2280, below the 3000 of the points.
        vm.changeQty(vm.cart[1].uid, -1.0)
        assertNull(vm.points)
        // Emptying the cart also clears the discount.
        vm.cart.toList().forEach { vm.changeQty(it.uid, -it.quantity) }
        assertNull(vm.discount)
    }
}
