/*
 * Synchronises this point-of-sale device's local database with the server and publishes the latest
 * server snapshot as a StateFlow. A sync pass runs under a mutex, so passes never overlap. Each
 * pass pushes pending cash sessions, then pushes pending sales in batches of 25 until a batch
 * makes no progress, optionally re-downloads the snapshot, and then purges. The server's per-item
 * answers update local statuses, while private flows record whether a pass is running, whether the
 * device is online, the last error, and whether device access was revoked.
 */
package ci.digitera.thyrka.caisse.data

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class Repo(ctx: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val db = LocalDb(ctx.applicationContext)
    val guard = LicenseGuard(ctx.applicationContext)
    /**
     * Held for the whole of syncLocked, so a second syncNow call waits until the running pass
     * finishes.
     */
    private val syncLock = Mutex()

    private val api = Api(ctx.applicationContext)

    private val _snapshot = MutableStateFlow<Snapshot?>(null)
    val snapshot: StateFlow<Snapshot?> = _snapshot.asStateFlow()

    private val _sync = MutableStateFlow(SyncState())

    private val _revoked = MutableStateFlow(false)

    // ---- sync with the server ----

    private fun sessionsJson(): JSONArray {
        val arr = JSONArray()
        // Each pending session: local id, cashier id and (opening float, opened-at time).
        for ((localId, userId, s) in db.pendingSessions()) {
            arr.put(
                JSONObject()
                    .put("id", localId)
                    .put("cashierId", userId)
                    .put("openingFloat", s.first)
                    .put("openedAt", Dates.iso(s.second))
            )
        }
        return arr
    }

    private fun applySessionResults(r: JSONObject) {
        r.optJSONArray("sessions")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Only "ok" marks a session sent; any other or missing status marks it rejected
                // with the server's error text.
                if (o.optString("status") == "ok") db.setSessionStatus(o.getString("id"), "sent", null)
                else db.setSessionStatus(o.getString("id"), "rejected", o.str("error"))
            }
        }
    }

    private fun pushSessions() {
        val arr = sessionsJson()
        // Skips the network call when no session is waiting.
        if (arr.length() == 0) return
        applySessionResults(JSONObject(api.call("POST", "/api/v1/pos-device/sales", JSONObject().put("sessions", arr))))
    }

    private fun pushSales(batch: List<LocalSale>): Boolean {
        val arr = JSONArray()
        for (s in batch) arr.put(s.toJson(true))
        val r = JSONObject(api.call("POST", "/api/v1/pos-device/sales", JSONObject().put("sales", arr)))
        // The server clock is passed to the guard only when the response carries a parseable time.
        Dates.parse(r.optString("serverTime"))?.let { guard.serverTime(it) }
        val results = r.optJSONArray("results") ?: JSONArray()
        var progressed = false
        for (i in 0 until results.length()) {
            val o = results.getJSONObject(i)
            val key = o.getString("key")
            // Results whose key is not in this batch are ignored.
            val sale = batch.find { it.key == key } ?: continue
            when (o.optString("status")) {
                "ok" -> { db.markSent(key, o.str("documentNumber")); progressed = true }
                "rejected" -> { db.markKept(key, o.str("error")); progressed = true }
                else -> db.markRetry(key, o.str("error"), sale.attempts + 1)
            }
        }
        // True if at least one sale was sent or rejected. For example, if all 25 sales in a batch
        // come back with an error status, this returns false and the caller's loop stops instead
        // of fetching the same sales again.
        return progressed
    }

    private suspend fun refreshSnapshot() = withContext(Dispatchers.IO) {
        val body = api.call("GET", "/api/v1/pos-device/snapshot")
        val now = System.currentTimeMillis()
        // Parsing comes before saving, so if parsing throws, nothing is stored.
        val snap = Snapshot.parse(body, now)
        db.saveSnapshot(body, now)
        guard.serverTime(snap.serverTime)
        store.setLastSyncAt(guard.now())
        // Adopt the server's open session, or close a local one the server no longer has.
        val local = db.openSession()
        val remote = snap.session
        if (remote != null) db.adoptSession(remote)
        else if (local != null && !db.sessionPending(local.id)) db.closeSession(local.id)
        _snapshot.value = snap
    }

    /**
     * One pass: push sessions then sales, refresh the snapshot if asked, purge. Passes run one
     * at a time; returns false when we are not enrolled or the pass failed.
     */
    suspend fun syncNow(refresh: Boolean = true): Boolean {
        // The enrollment check runs before the lock, so an unenrolled device never waits on a
        // running pass.
        if (!enrolled) return false
        syncLock.lock()
        try {
            return syncLocked(refresh)
        } finally {
            syncLock.unlock()
        }
    }

    private suspend fun syncLocked(refresh: Boolean): Boolean {
        _sync.value = _sync.value.copy(syncing = true)
        try {
            withContext(Dispatchers.IO) {
                pushSessions()
                while (true) {
                    val batch = db.pendingSales(25)
                    if (batch.isEmpty()) break
                    if (!pushSales(batch)) break
                }
                if (refresh) refreshSnapshot()
                db.purge()
            }
            _sync.value = _sync.value.copy(online = true, error = null)
            return true
        } catch (e: ApiException) {
            // Any 401 counts as offline. Other API errors leave online true because the server did
            // answer.
            if (e.status == 401 && e.code == "device_required") _revoked.value = true
            _sync.value = _sync.value.copy(
                online = e.status != 401,
                error = e.message,
            )
        } catch (e: IOException) {
            _sync.value = _sync.value.copy(online = false, error = e.message?.let { "Hors connexion" })
        } catch (e: Exception) {
            _sync.value = _sync.value.copy(online = false, error = e.message)
        } finally {
            // This runs after success and after every caught failure, so the syncing flag is
            // always cleared and the counters are refreshed.
            _sync.value = _sync.value.copy(syncing = false)
            refreshCounters()
        }
        return false
    }
}
