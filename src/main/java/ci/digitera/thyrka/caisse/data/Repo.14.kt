/*
 * Repo combines a Store, a LicenseGuard and a LocalDb, all built from the same Context, with an IO
 * coroutine scope for background sync. Coupon and promotion reads fetch a JSON array through
 * manage and map each object into a model, filling defaults for absent fields; saves hand off to
 * work functions on the IO dispatcher. Offline login checks a PIN against the cached store, and a
 * cash session is written to the local database first, then a sync is launched without waiting.
 */
package ci.digitera.thyrka.caisse.data

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class Repo(private val context: Context) {
    private val store = Store(context)
    private val guard = LicenseGuard(context)
    private val db = LocalDb(context)
    /**
     * SupervisorJob keeps one failed launched sync from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Coupons ─────────────────────────────────────────────────────────

    /** Coupons de l'organisation. */
    suspend fun coupons(): List<Coupon> = withContext(Dispatchers.IO) {
        // JSONArray throws if the response body is not an array. A missing or null maxUses becomes
        // null, and validFrom and validTo are cut to their first ten characters, the date part of
        // an ISO timestamp.
        val arr = JSONArray(manage("GET", "/api/v1/catalog/coupons"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { c ->
            Coupon(c.getString("id"), str(c, "code") ?: "", str(c, "description"), str(c, "kind") ?: "percent",
                c.optDouble("value", 0.0), c.optDouble("minAmount", 0.0),
                if (c.isNull("maxUses")) null else c.optInt("maxUses"), c.optInt("uses"),
                str(c, "validFrom")?.take(10), str(c, "validTo")?.take(10),
                c.optBoolean("allEstablishments", true), c.optBoolean("isActive", true), c.optLong("version"))
        }
    }

    /** Crée ([id] nul) ou met à jour un coupon. */
    suspend fun saveCoupon(id: String?, c: Coupon) {
        withContext(Dispatchers.IO) { saveCouponWork(c, id, this@Repo) }
    }

    // ── Promotions ──────────────────────────────────────────────────────

    /** Promotions de l'organisation (toutes), avec le drapeau «actuellement applicable». */
    suspend fun promotions(): List<Promotion> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/catalog/promotions"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { p ->
            val days = p.optJSONArray("days") ?: JSONArray()
            // A missing days array gives an empty list, and a non-integer entry reads as 0. The
            // raw JSON object is passed last, alongside the parsed fields.
            Promotion(p.getString("id"), str(p, "name") ?: "?", str(p, "kind") ?: "percent",
                p.optDouble("value", 0.0), str(p, "scope") ?: "all", str(p, "categoryName"),
                p.optBoolean("isActive", true), p.optBoolean("activeNow"),
                (0 until days.length()).map { days.optInt(it) },
                str(p, "startTime"), str(p, "endTime"), p)
        }
    }

    /** Crée ou met à jour une promotion. */
    suspend fun savePromotion(existing: Promotion?, name: String, kind: String, value: Double,
                              scope: String, categoryId: String?, days: List<Int>,
                              start: String, end: String, active: Boolean) {
        withContext(Dispatchers.IO) {
            savePromotionWork(existing, name, kind, value, scope, categoryId, days, start, end, active, this@Repo)
        }
    }

    /** Désactive un produit puis resynchronise le catalogue local. */
    suspend fun deactivateProduct(id: String) {
        withContext(Dispatchers.IO) {
            manage("POST", "/api/v1/catalog/products/$id/deactivate")
            // This runs only if the POST did not throw, so a failed deactivation leaves the local
            // catalogue untouched.
            refreshSnapshot()
        }
    }

    /** Authentification hors-ligne contre le cache, avec compteur d'échecs local. */
    private fun offlineLogin(staff: Staff, pin: String, reason: String? = null): LoginResult {
        // checkPin returns three states: true resets the failure counter, false records a failure,
        // and null is reported as a first login needing Internet unless a reason is given.
        return when (store.checkPin(staff.id, pin, staff.pinVersion)) {
            true -> { store.resetFailures(staff.id); LoginResult.Ok(true) }
            false -> { store.failure(staff.id); LoginResult.Failed("Code PIN incorrect.") }
            null -> LoginResult.Failed(
                reason ?: ("Pas de connexion : la première connexion de ${staff.displayName} " +
                    "sur cette tablette doit se faire avec Internet."))
        }
    }

    // ── Cash session ────────────────────────────────────────────────────

    fun currentSession(): OpenSession? = db.openSession()

    fun sessionError(id: String): String? = db.sessionError(id)

    fun openSession(cashier: Staff, openingFloat: Double): OpenSession {
        // The id is made locally so the session exists before any server round trip.
        val id = UUID.randomUUID().toString()
        val openedAt = guard.now()
        db.insertSession(id, cashier.id, openingFloat, openedAt)
        // Launched without waiting, so sync errors never reach the caller and the session is
        // returned at once.
        scope.launch { syncNow(refresh = false) }
        return OpenSession(id, cashier.id, openedAt, openingFloat)
    }

}
