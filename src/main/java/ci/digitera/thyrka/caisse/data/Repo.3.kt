/*
 * Coordinates a cash-register tablet's local database, HTTP API, background sync, PIN login and
 * online catalogue calls. start() runs a loop on the IO scope that syncs when work is pending or
 * the last sync is over a minute old. It also registers a network callback that resets the API and
 * syncs again when the network returns. login() tries the server first and stores onlineToken,
 * which manage() then sends as a bearer token for the category, product, table and order calls.
 * The _sync and _revoked flows hold the online state and device revocation that these paths
 * update.
 */
package ci.digitera.thyrka.caisse.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class Repo(private val context: Context) {

    private val db = LocalDb(context)
    val api = Api(store)

    // Jeton de session obtenu par la connexion PIN en ligne ; null hors ligne ou après expiration.
    @Volatile
    var onlineToken: String? = null

    /**
     * SupervisorJob keeps a failing child, such as a sync launched from the network callback, from
     * cancelling the periodic loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The initial state is read synchronously from the database and store when the object is
     * built.
     */
    private val _sync = MutableStateFlow(
        SyncState(pending = db.countByStatus("pending"), lastSyncAt = store.lastSyncAt)
    )
    private val _revoked = MutableStateFlow(false)

    // ──────────────────────────────────────────────────────────────────
    // SYNCHRONISATION
    // ──────────────────────────────────────────────────────────────────

    /** Lance la boucle périodique + l'écouteur réseau (retour en ligne). */
    fun start() {
        scope.launch {
            while (isActive) {
                val hasPending = db.countByStatus("pending") > 0 || db.pendingSessions().isNotEmpty()
                // The last sync counts as stale after 60,000 ms, so a lastSyncAt of 0 is always
                // stale.
                val stale = System.currentTimeMillis() - store.lastSyncAt > 60_000
                // Inside this branch stale || hasPending is always true, so syncNow receives true
                // whenever it runs.
                if (enrolled && (hasPending || stale)) syncNow(stale || hasPending)
                else refreshCounters()
                // Polls every 15 s while online and every 20 s while offline.
                delay(if (_sync.value.online) 15_000 else 20_000)
            }
        }
        // runCatching keeps a failure to register the callback from breaking start(), since the
        // loop is already launched.
        runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    api.reset()
                    scope.launch { syncNow(true) }
                }

                override fun onLost(network: Network) {
                    // Only clears the flag; in this class a successful online login sets it back
                    // to true.
                    _sync.value = _sync.value.copy(online = false)
                }
            })
        }
    }

    /**
     * Connexion PIN : en ligne si possible, sinon repli sur la vérification locale.
     * Un PIN refusé par le serveur compte comme échec et efface le PIN mémorisé.
     */
    suspend fun login(staff: Staff, pin: String): LoginResult = withContext(Dispatchers.IO) {
        val lockedUntil = store.lockedUntil(staff.id)
        // The lockout is checked before any network call, so a locked account never reaches the
        // server.
        if (lockedUntil > System.currentTimeMillis()) {
            return@withContext LoginResult.Failed(
                "Trop de PIN faux : réessayez à ${Dates.local(lockedUntil, "HH:mm")} ou demandez au responsable."
            )
        }
        try {
            val o = JSONObject(
                api.call(
                    "POST", "/api/v1/auth/pin-login",
                    JSONObject().put("establishmentId", store.establishmentId)
                        .put("username", staff.username).put("pin", pin),
                    timeoutSec = 8L,
                )
            )
            // Written here and read by manage() on other threads, hence @Volatile.
            onlineToken = o.str("accessToken")
            // Saves the accepted PIN with the staff member's pinVersion for the local fallback
            // used when offline.
            store.rememberPin(staff.id, pin, staff.pinVersion)
            _sync.value = _sync.value.copy(online = true)
            LoginResult.Ok(false)
        } catch (e: ApiException) {
            when {
                // A revoked device sets _revoked and does not count as a PIN failure.
                e.status == 401 && e.code == "device_required" -> {
                    _revoked.value = true
                    LoginResult.Failed(e.message ?: "Tablette révoquée.")
                }
                // Statuses 423 and 429 report a lock without counting a failure. mfa_required or
                // 202 go to offline login without a message. Any other status, for example 500,
                // goes offline with the server message. Other 400 and 401 responses fall through
                // to the wrong-PIN branch.
                e.status != 401 && e.status != 400 -> when {
                    e.status == 423 || e.status == 429 -> LoginResult.Failed(e.message ?: "Compte verrouillé.")
                    e.code == "mfa_required" || e.status == 202 -> offlineLogin(staff, pin)
                    else -> offlineLogin(staff, pin, e.message)
                }
                else -> {
                    // Records the failure and then forgets the stored PIN, so the offline fallback
                    // cannot accept the old one.
                    store.failure(staff.id)
                    store.forgetPin(staff.id)
                    LoginResult.Failed("Code PIN incorrect.")
                }
            }
        } catch (e: IOException) {
            // A network error marks the app offline and falls back to local verification.
            _sync.value = _sync.value.copy(online = false)
            offlineLogin(staff, pin)
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // GESTION DU CATALOGUE
    // ──────────────────────────────────────────────────────────────────
    // Ces appels passent en ligne, avec le jeton de session (bearer).

    /**
     * Appel authentifié : jeton fourni, sinon jeton de session. Un 401 sur le jeton de
     * session l'efface et demande une reconnexion.
     */
    internal fun manage(method: String, path: String, body: JSONObject? = null, asToken: String? = null): String {
        // An explicit asToken takes priority. With no token at all, an IOException is thrown
        // before any request.
        val token = asToken ?: onlineToken
            ?: throw IOException("Connexion Internet nécessaire : verrouillez puis reconnectez-vous avec Internet.")
        try {
            return api.call(method, path, body, headers = mapOf("Authorization" to "Bearer $token"))
        } catch (e: ApiException) {
            // Only a 401 on the session token clears it. With asToken, the ApiException is
            // rethrown unchanged.
            if (e.status == 401 && asToken == null) {
                onlineToken = null
                throw IOException("Session expirée : verrouillez puis reconnectez-vous.")
            }
            throw e
        }
    }

    suspend fun categories(): List<Category> = withContext(Dispatchers.IO) {
        // Categories without isActive count as active.
        val arr = JSONArray(manage("GET", "/api/v1/catalog/categories"))
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optBoolean("isActive", true) }
            .map { Category(it.getString("id"), it.optString("name")) }
    }

    suspend fun createCategory(name: String): Category = withContext(Dispatchers.IO) {
        val o = JSONObject(
            manage(
                "POST", "/api/v1/catalog/categories",
                JSONObject().put("name", name.trim()).put("sortOrder", 0).put("isActive", true),
            )
        )
        // If the response has no name, the submitted name is used untrimmed.
        Category(o.getString("id"), o.optString("name", name))
    }

    suspend fun saveProduct(id: String?, name: String, price: Double, categoryId: String?, trackStock: Boolean) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("name", name.trim()).put("price", price)
                .put("categoryId", categoryId).put("trackStock", trackStock)
            // A null id creates the product with POST, otherwise PUT updates it. The response body
            // is discarded.
            if (id == null) manage("POST", "/api/v1/catalog/products", body)
            else manage("PUT", "/api/v1/catalog/products/$id", body)
        }
    }

    suspend fun tables(): List<TableInfo> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/tables"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // Missing fields get defaults: area "Salle", name "?", status "free", and 0.0 for
            // totals.
            TableInfo(
                it.getString("id"),
                it.str("areaName") ?: "Salle",
                it.str("name") ?: "?",
                it.optInt("capacity"),
                it.str("status") ?: "free",
                it.str("orderId"),
                it.str("orderNumber"),
                it.optLong("orderVersion"),
                it.optDouble("orderTotal", 0.0),
                it.optDouble("paidTotal", 0.0),
                it.optInt("itemCount"),
                it.optInt("readyCount"),
                it.str("waiterName"),
                it.str("reservationName"),
            )
        }
    }

    suspend fun order(id: String): OrderInfo = withContext(Dispatchers.IO) {
        parseOrder(JSONObject(manage("GET", "/api/v1/orders/$id")))
    }
}
