package ci.digitera.thyrka.caisse.data

import ci.digitera.thyrka.caisse.data.receive as receiveBody
import ci.digitera.thyrka.caisse.data.saveCoupon as saveCouponBody
import ci.digitera.thyrka.caisse.data.savePromotion as savePromotionBody
import ci.digitera.thyrka.caisse.data.savePurchaseOrder as savePurchaseOrderBody
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import java.util.UUID
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Référentiel côté caisse : base locale, serveur de la caisse et état partagé
 * (instantané, synchro, droits).
 */
class Repo(private val context: Context, appVersion: String) {
    // Jeton de session obtenu par la connexion PIN en ligne ; null hors ligne ou après expiration.
    @Volatile
    var onlineToken: String? = null
    val store = Store(context)
    private val db = LocalDb(context)
    val api = Api(store, appVersion)
    val guard = LicenseGuard(store)
    /**
     * Held for the whole of syncLocked, so a second syncNow call waits until the running pass
     * finishes.
     */
    private val syncLock = Mutex()
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Stays null until a stored or synced snapshot is parsed; payOrder refuses to sell while it is
     * null.
     */
    internal val _snapshot = MutableStateFlow(loadSnapshot())
    val snapshot: StateFlow<Snapshot?> = _snapshot

    private val _sync = MutableStateFlow(
        SyncState(lastSync = store.lastSyncAt)
    )
    val sync: StateFlow<SyncState> = _sync

    private val _rights = MutableStateFlow(guard.evaluate(_snapshot.value))
    /** Droits évalués par la licence sur le dernier instantané. */
    val rights: StateFlow<Rights> = _rights

    internal val _revoked = MutableStateFlow(false)
    val revoked: StateFlow<Boolean> = _revoked

    val enrolled: Boolean get() = store.deviceId != null && store.deviceKey != null && store.baseUrl != null

    private fun loadSnapshot(): Snapshot? = try {
        db.loadSnapshot()?.let { (raw, receivedAt) -> Snapshot.parse(raw, receivedAt) }
    } catch (_: Throwable) { null }

    fun refreshCounters() {
        _sync.value = _sync.value.copy(
            pending = db.countByStatus("pending"),
            kept = db.countByStatus("kept"),
            oldestPending = db.oldestPendingAt(),
            lastSync = store.lastSyncAt,
        )
        _rights.value = guard.evaluate(_snapshot.value)
    }

    // ─── Réseau ───

    /**
     * Sonde une adresse saisie à la main. Renvoie null si la caisse répond
     * sans erreur TLS, sinon l'empreinte du certificat présenté, à confirmer
     * avant de la joindre à l'inscription.
     * Jette une IOException lisible sinon.
     */
    suspend fun probe(baseUrl: String): String? = withContext(Dispatchers.IO) {
        try {
            api.call("GET", "/health", base = baseUrl, client = api.client(null))
            return@withContext null // aucune erreur TLS : rien à épingler
        } catch (_: SSLException) {
            // HTTPS : on réessaie en mémorisant le certificat présenté
            val pin = PinnedTrust(null)
            api.call("GET", "/health", base = baseUrl, client = api.client(null, pin))
            return@withContext pin.seen
                ?: throw IOException("Certificat de la caisse illisible.")
        } catch (_: IOException) {
            throw IOException("Caisse injoignable à cette adresse : vérifiez l'adresse et le réseau.")
        }
    }

    // ─── Enrôlement ───

    /** Enrôle la tablette auprès de la caisse. */
    suspend fun enroll(baseUrl: String, code: String, fingerprint: String?) = withContext(Dispatchers.IO) {
        val platform = mapOf(
            "platform" to "android",
            "appVersion" to appVersionName(),
            "platformVersion" to android.os.Build.VERSION.RELEASE,
            "deviceModel" to "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
        )
        val body = JSONObject()
            .put("code", code.trim().uppercase())
            .put("appVersion", appVersionName())
            .put("machineName", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            .put("platform", "android")
            .put("platformVersion", android.os.Build.VERSION.RELEASE)
            .put("deviceModel", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            .put("machineFingerprint", platform)
        val json = JSONObject(api.call("POST", "/api/v1/devices/enroll", body, base = baseUrl,
            headers = platform))
        store.deviceId = json.getString("deviceId")
        store.deviceKey = json.getString("deviceKey")
        store.baseUrl = baseUrl.trimEnd()
        json.optString("establishmentName").takeIf { it.isNotEmpty() }?.let { store.establishmentName = it }
        // Autorise le certificat présenté par la caisse (TOFU)
        if (!fingerprint.isNullOrEmpty()) {
            store.fingerprint = fingerprint
        }
    }

    /**
     * Crée un commerce EN LIGNE (central), de bout en bout, depuis la tablette
     * neuve : demande la caisse dédiée, attend sa création (public), s'y
     * connecte, y crée le patron, l'inscrit, puis active l'essai gratuit et
     * lance une synchro. Les étapes déjà passées sont reprises depuis le stockage.
     * [progress] reçoit un libellé d'étape pour l'écran d'attente.
     */
    suspend fun createCommerce(
        f: Signup,
        progress: (String) -> Unit,
    ): Staff = withContext(Dispatchers.IO) {
        val central = ""
        val plain = api.client(null)
        var signupId = store.signupId
        var signupToken = store.signupToken

        // 1. Demande au central : la caisse en ligne se crée automatiquement
        if (signupId == null || signupToken == null) {
            progress("Envoi de votre demande à Nexavo…")
            val res = JSONObject(api.call("POST", "/api/v1/public/caisses-en-ligne",
                JSONObject()
                    .put("businessName", f.businessName)
                    .put("businessType", f.businessType)
                    .put("phone", f.phone)
                    .put("ownerName", f.ownerName)
                    .put("referralCode", f.referralCode ?: JSONObject.NULL),
                base = central, client = plain))
            signupId = res.getString("")
            signupToken = res.getString("token")
            store.signupId = signupId
            store.signupToken = signupToken
        }

        // 2. Attend que la caisse soit prête (création automatique en cours)
        var url = store.signupUrl
        var setupCode = store.signupCode
        val deadline = System.currentTimeMillis() + 15 * 60 * 1000L
        while (url == null || setupCode == null) {
            if (System.currentTimeMillis() > deadline) {
                throw IOException("La création prend plus de temps que prévu : " +
                    "Nexavo a été prévenu. Réessayez dans quelques minutes.")
            }
            val poll = JSONObject(api.call("GET",
                "/api/v1/public/caisses-en-ligne/$signupId",
                base = central, client = plain, headers = mapOf("" to signupToken!!)))
            when (poll.optString("status")) {
                "ready" -> {
                    url = poll.str("url").also { store.signupUrl = it }
                    setupCode = poll.str("setupCode").also { store.signupCode = it }
                }
                "claimed" -> {
                    store.clearSignup()
                    throw IOException("Ce commerce est déjà créé : connectez-vous avec le code du responsable.")
                }
                "failed" -> {
                    store.clearSignup()
                    throw IOException("Création de la caisse impossible : ${poll.str("error") ?: "erreur inconnue"}. " +
                        "Nexavo a été prévenu.")
                }
                else -> {
                    val ahead = poll.optInt("ahead")
                    val msg = when {
                        poll.optString("status") == "provisioning" ->
                            "Préparation de votre caisse en ligne (base de données, sécurité)…"
                        ahead > 0 -> "Votre caisse est en file d'attente ($ahead avant vous)…"
                        else -> "Création de votre caisse en ligne…"
                    }
                    progress(msg)
                    delay(4000)
                }
            }
        }

        // 3. Crée le patron + établissement sur la caisse en ligne
        progress("Création de « ${f.businessName} » et de votre compte…")
        val base = url.trimEnd(*charArrayOf())
        var estId: String? = null
        try {
            val setup = JSONObject(api.call("POST", "/api/v1/setup", JSONObject()
                .put("code", setupCode)
                .put("businessName", f.businessName)
                .put("businessType", f.businessType)
                .put("phone", f.phone)
                .put("establishmentName", JSONObject.NULL)
                .put("ownerName", f.ownerName)
                .put("username", f.username)
                .put("password", f.password)
                .put("pin", f.pin)
                .put("referralCode", f.referralCode ?: JSONObject.NULL),
                base = base, client = plain))
            estId = setup.getString("establishmentId")
        } catch (e: ApiException) {
            if (e.status != 409) throw e // 409 = déjà créé : on repasse en connexion
        }
        if (estId == null) {
            val info = JSONObject(api.call("GET", "/api/v1/server-info", base = base, client = plain))
            estId = info.getString("defaultEstablishmentId")
        }

        // 4. Connexion du patron sur la caisse en ligne
        progress("Connexion de votre compte…")
        val login = JSONObject(api.call("POST", "/api/v1/auth/login", JSONObject()
            .put("establishmentId", estId)
            .put("username", f.username)
            .put("password", f.password), base = base, client = plain))
        val adminHeaders = mapOf("Authorization" to "Bearer ${login.getString("accessToken")}")

        // 5. Inscrit la tablette elle-même auprès de SA caisse
        progress("Inscription de cette tablette…")
        val enrollment = JSONObject(api.call("POST", "/api/v1/devices/enrollment-codes",
            JSONObject().put("name", "Tablette caisse").put("deviceType", "android_pos"),
            base = base, client = plain, headers = adminHeaders))
        val localCode = enrollment.getString("code")

        // 6. Active l'essai gratuit sur la caisse + lance une synchro
        progress("Activation de l'essai gratuit de 30 jours…")
        runCatching {
            api.call("POST", "/api/v1/sync/activate", JSONObject()
                .put("centralUrl", central)
                .put("code", JSONObject.NULL)
                .put("contactName", f.ownerName)
                .put("phone", f.phone),
                base = base, client = plain, headers = adminHeaders)
            api.call("POST", "/api/v1/sync/run", base = base, client = plain,
                headers = adminHeaders)
        } // best-effort : un échec ici n'arrête pas la création

        // 7. La tablette s'enrôle auprès de sa caisse
        enroll(null, localCode, base)

        // 8. Marque terminé côté central (best-effort)
        runCatching {
            api.call("POST", "/api/v1/public/caisses-en-ligne/$signupId/termine",
                base = central, client = plain, headers = mapOf("" to signupToken!!))
        }

        store.clearSignup()

        // 9. Retrouve le patron dans l'instantané et mémorise son PIN
        _snapshot.value?.staff?.firstOrNull { it.username.equals(f.username, ignoreCase = true) }
            ?.also { store.rememberPin(it.id, f.pin, it.pinVersion) }
            ?: throw IOException("Commerce créé : connectez-vous avec votre code PIN.")
    }

    /** Oublie l'enrôlement local et purge la base, sauf si des ventes attendent l'envoi. */
    fun forget(): String? {
        val pending = db.countByStatus("pending")
        if (pending > 0) return "Des ventes n'ont pas encore été envoyées : connectez la tablette d'abord."
        store.clearEnrollment()
        db.close()
        context.deleteDatabase("caisse.db")
        _snapshot.value = null
        refreshCounters()
        return null
    }

    /**
     * Dernière release publiée à destination des tablettes, lue sur la caisse.
     * Null si la tablette n'est pas enrôlée ou si rien n'est publié (404).
     */
    fun tabletRelease(): JSONObject? {
        if (!enrolled) return null
        return try {
            JSONObject(api.call("GET", "/api/v1/updates/tablet/latest"))
        } catch (e: ApiException) {
            if (e.status == 404) null else throw e
        }
    }

    /**
     * URL absolue + client pour télécharger un fichier depuis la caisse.
     * Null tant que la tablette n'est pas enrôlée.
     */
    fun serverDownload(path: String): Pair<String, OkHttpClient>? =
        store.baseUrl?.let { it.trimEnd(*charArrayOf()) + path to api.client() }

    internal fun appVersionName(): String =
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "1.0.0"

    /*
     * Synchronises this point-of-sale device's local database with the server and publishes the latest
     * server snapshot as a StateFlow. A sync pass runs under a mutex, so passes never overlap. Each
     * pass pushes pending cash sessions, then pushes pending sales in batches of 25 until a batch
     * makes no progress, optionally re-downloads the snapshot, and then purges. The server's per-item
     * answers update local statuses, while private flows record whether a pass is running, whether the
     * device is online, the last error, and whether device access was revoked.
     */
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

    internal suspend fun refreshSnapshot() = withContext(Dispatchers.IO) {
        val body = api.call("GET", "/api/v1/pos-device/snapshot")
        val now = System.currentTimeMillis()
        // Parsing comes before saving, so if parsing throws, nothing is stored.
        val snap = Snapshot.parse(body, now)
        db.saveSnapshot(body, now)
        guard.serverTime(snap.serverTime)
        store.lastSyncAt = (guard.now())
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

    /*
     * Coordinates a cash-register tablet's local database, HTTP API, background sync, PIN login and
     * online catalogue calls. start() runs a loop on the IO scope that syncs when work is pending or
     * the last sync is over a minute old. It also registers a network callback that resets the API and
     * syncs again when the network returns. login() tries the server first and stores onlineToken,
     * which manage() then sends as a bearer token for the category, product, table and order calls.
     * The _sync and _revoked flows hold the online state and device revocation that these paths
     * update.
     */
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
            cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    api.reset()
                    scope.launch { startOnAvailableCall() }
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
                    timeoutSeconds = 8L,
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

    /*
     * Maps point-of-sale actions onto REST calls and turns the JSON replies into the app's model
     * objects. Each public suspend method moves to the IO dispatcher, builds a path or JSON body,
     * sends it through manage (or api.call for the PIN login), and parses the reply with org.json,
     * filling absent fields with defaults. parseOrder and parseServerSale are the shared parsers.
     * asManager wraps a block with a short-lived manager token, and decidePayment can take that token
     * as asToken.
     */
    /**
     * Builds an OrderInfo from an order object. A missing items array gives no lines, and items
     * with status "cancelled" are dropped before mapping, while total is taken from the server as
     * sent.
     */
    private fun parseOrder(o: JSONObject): OrderInfo {
        val arr = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.str("status") != "cancelled" }
        return OrderInfo(
            id = o.getString("id"),
            number = o.str("orderNumber").orEmpty(),
            tableName = o.str("tableName"),
            status = o.str("status") ?: "open",
            version = o.optLong("version"),
            total = o.optDouble("total", 0.0),
            paid = o.optDouble("paidTotal", 0.0),
            remaining = o.optDouble("remainingTotal", o.optDouble("total", 0.0)),
            waiter = o.str("waiterName"),
            lines = items.map {
                OrderLine(
                    id = it.getString("id"),
                    productId = it.str("productId"),
                    name = it.str("productName") ?: "?",
                    quantity = it.optDouble("quantity", 1.0),
                    unitPrice = it.optDouble("unitPrice", 0.0),
                    total = it.optDouble("lineTotal", 0.0),
                    status = it.str("status") ?: "draft",
                    notes = it.str("notes"),
                    paid = it.str("saleId") != null,
                )
            },
        )
    }

    /** Ajoute des articles à une table. */
    suspend fun addToTable(table: TableInfo, lines: List<CartLine>, guests: Int?): OrderInfo =
        withContext(Dispatchers.IO) {
            // The cart line's product id is sent as productId, and guests is sent only when not null.
            val raw = manage(
                "POST", "/api/v1/orders/add-lines",
                JSONObject().apply {
                    put("establishmentId", store.establishmentId)
                    put("tableId", table.id)
                    put("source", "pos")
                    if (guests != null) put("guests", guests)
                    put("items", JSONArray().apply {
                        lines.forEach {
                            put(JSONObject().apply {
                                put("productId", it.product.id)
                                put("quantity", it.quantity)
                            })
                        }
                    })
                },
            )
            // The reply must contain an "order" object, or getJSONObject throws JSONException.
            parseOrder(JSONObject(raw).getJSONObject("order"))
        }

    /** Contrôle un code promo (GET /coupons/check). */
    suspend fun checkCoupon(code: String, amount: Double): CouponInfo =
        withContext(Dispatchers.IO) {
            // The code is trimmed and URL-encoded. amount is appended through Double's toString,
            // so 1500.0 becomes "amount=1500.0".
            val o = JSONObject(manage(
                "GET",
                "/api/v1/coupons/check?code=" + URLEncoder.encode(code.trim(), "UTF-8") + "&amount=" + amount,
            ))
            // If the reply has no code, the trimmed input in upper case is used instead, so "
            // promo10 " becomes "PROMO10". discount defaults to 0.
            CouponInfo(o.str("code") ?: code.trim().uppercase(), o.optDouble("discount", 0.0), o.str("description"))
        }

    /** Paramètres de fidélité (GET /loyalty/rules). */
    suspend fun loyaltyRules(): LoyaltyRules = withContext(Dispatchers.IO) {
        val o = JSONObject(manage("GET", "/api/v1/loyalty/rules"))
        // When fields are absent, the defaults are enabled false, pointValue 25.0 and minRedeem
        // 20.
        LoyaltyRules(o.optBoolean("enabled"), o.optDouble("pointValue", 25.0), o.optInt("minRedeem", 20))
    }

    /** Échange le code PIN d'un responsable contre un jeton temporaire, l'utilise puis le révoque. */
    suspend fun <T> asManager(manager: Staff, pin: String, block: suspend (String) -> T): T =
        withContext(Dispatchers.IO) {
            // Logs in through api.call directly rather than manage, with an 8-second timeout. A
            // reply without accessToken is treated as a refusal.
            val token = try {
                JSONObject(
                    api.call(
                        "POST", "/api/v1/auth/pin-login",
                        JSONObject().apply {
                            put("establishmentId", store.establishmentId)
                            put("username", manager.username)
                            put("pin", pin)
                        },
                        timeoutSeconds = 8,
                    ),
                ).str("accessToken")
                    ?: throw IOException("Code du responsable refusé.")
            } catch (e: ApiException) {
                // Status 401 or 400 becomes the wrong-PIN message, and any other ApiException
                // keeps its own message. Both are rethrown as IOException, so callers catch a
                // single type.
                val msg = if (e.status == 401 || e.status == 400) "Code PIN du responsable incorrect."
                    else e.message ?: "Validation impossible."
                throw IOException(msg)
            }
            // block runs only after a token has been obtained.
            try {
                block(token)
            } finally {
                // Logout runs even if block throws. runCatching swallows any logout failure, so it
                // never replaces block's result or exception.
                runCatching { manage("POST", "/api/v1/auth/logout", JSONObject(), asToken = token) }
            }
        }

    /**
     * Shared by serverSales and saleInfo. createdAt is 0 when Dates.parse returns null, and absent
     * amounts default to 0.
     */
    internal fun JSONObject.parseServerSale() = ServerSale(
        id = getString("id"),
        number = str("documentNumber"),
        at = Dates.parse(str("createdAt")) ?: 0L,
        total = optDouble("grandTotal", 0.0),
        paid = optDouble("amountPaid", 0.0),
        refunded = optDouble("refundedTotal", 0.0),
        status = str("status").orEmpty(),
        paymentStatus = str("paymentStatus").orEmpty(),
        cashier = str("createdByName"),
        customer = str("customerName"),
        pending = optDouble("pendingTotal", 0.0),
    )

    /** Ventes de l'établissement, lues sur le serveur. */
    suspend fun serverSales(mode: String = "today"): List<ServerSale> = withContext(Dispatchers.IO) {
        // The establishment id is URL-encoded but mode is appended as given, defaulting to
        // "today". The reply is read as a top-level JSON array.
        val arr = JSONArray(
            manage(
                "GET",
                "/api/v1/sales?establishmentId=" + URLEncoder.encode(store.establishmentId, "UTF-8") +
                    "&dateRange=" + mode,
            ),
        )
        (0 until arr.length()).map { arr.getJSONObject(it).parseServerSale() }
    }

    /** Approuve ou rejette une demande de confirmation de paiement en attente. */
    suspend fun decidePayment(paymentId: String, confirm: Boolean, text: String?,
                              asToken: String? = null) {
        withContext(Dispatchers.IO) {
            // confirm selects the approve or reject path. The body carries managerPin, trimmed,
            // only when text is not blank.
            manage(
                "POST",
                "/api/v1/sales/payment-confirmations/" + paymentId + (if (confirm) "/approve" else "/reject"),
                JSONObject().apply { if (!text.isNullOrBlank()) put("managerPin", text.trim()) },
                asToken = asToken,
            )
        }
    }

    /** Détail d'une vente : articles et paiements. */
    suspend fun saleInfo(id: String): SaleInfo = withContext(Dispatchers.IO) {
        val o = JSONObject(manage("GET", "/api/v1/sales/$id"))
        val itemsArr = o.optJSONArray("items") ?: JSONArray()
        val paysArr = o.optJSONArray("payments") ?: JSONArray()
        // grandTotal absent du détail : on retombe sur total.
        val sale = o.put("grandTotal", o.optDouble("grandTotal", o.optDouble("total", 0.0))).parseServerSale()
        SaleInfo(
            sale,
            (0 until itemsArr.length()).map { itemsArr.getJSONObject(it) }.map {
                SaleItemInfo(
                    it.getString("id"), it.str("productName") ?: "?", it.optDouble("quantity", 0.0),
                    it.optDouble("refundedQuantity", 0.0),
                    it.optDouble("unitPrice", 0.0), it.optDouble("lineTotal", 0.0),
                )
            },
            (0 until paysArr.length()).map { paysArr.getJSONObject(it) }
                .filter { (it.str("status") ?: "") != "voided" }
                .map { (it.str("method") ?: "") to it.optDouble("amount", 0.0) },
            (0 until paysArr.length()).map { paysArr.getJSONObject(it) }.map { p ->
                PaymentLine(p.optString("id"), p.str("method") ?: "", p.optDouble("amount", 0.0),
                    p.str("status") ?: "", p.str("providerReference"))
            },
        )
    }

    /*
     * Wraps server endpoints for sales, cash sessions and counter orders as suspend functions. Each
     * function switches to Dispatchers.IO and calls manage with a verb, a path and an optional JSON
     * body. Reads parse the text manage returns with org.json into CashSummary, CashMove and
     * CounterOrder values, using defaults where fields are missing. Writes build JSON bodies in which
     * absent optional ids are sent as explicit JSON null. Sending a counter order creates the order
     * only when no id is given, then posts its lines and asks for them to be sent.
     */
    /** Annule une vente côté serveur ; la session de caisse et l'approbation sont facultatives. */
    suspend fun voidSale(
        id: String,
        reason: String,
        sessionId: String?,
        asToken: String? = null,
        approvalId: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            // JSONObject.NULL keeps the keys in the body with a null value, because putting a
            // Kotlin null into a JSONObject would drop the key.
            manage(
                "POST",
                "/api/v1/sales/$id/void",
                JSONObject().put("reason", reason)
                    .put("cashSessionId", sessionId ?: JSONObject.NULL)
                    .put("approvalId", approvalId ?: JSONObject.NULL),
                asToken,
            )
        }
    }

    /** Rembourse une vente (totalement ou par lignes : identifiant de ligne → quantité). */
    suspend fun refundSale(
        id: String,
        amount: Double,
        method: String,
        reason: String,
        sessionId: String?,
        items: List<Pair<String, Double>>,
        asToken: String? = null,
        approvalId: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("amount", amount)
                .put("method", method)
                .put("reason", reason)
                .put("cashSessionId", sessionId ?: JSONObject.NULL)
                .put("approvalId", approvalId ?: JSONObject.NULL)
                .put(
                    "items",
                    JSONArray().apply {
                        // Each pair becomes one {itemId, quantity} object in list order; an empty
                        // list sends an empty array.
                        items.forEach { (itemId, quantity) ->
                            put(JSONObject().put("itemId", itemId).put("quantity", quantity))
                        }
                    },
                )
            manage("POST", "/api/v1/sales/$id/refund", body, asToken)
        }
    }

    suspend fun cashSummary(sessionId: String): CashSummary = withContext(Dispatchers.IO) {
        val o = JSONObject(manage("GET", "/api/v1/cash-sessions/$sessionId"))
        // A missing movements array yields an empty move list instead of failing.
        val moves = o.optJSONArray("movements") ?: JSONArray()
        // Montant absent ou null côté serveur → null
        fun n(key: String): Double? = if (o.isNull(key)) null else o.optDouble(key)
        // Arguments are positional. The opening float, cash in and cash out default to 0.0, while
        // sales, refunds and expected cash stay null when absent. A move with no parsable time
        // gets 0L.
        CashSummary(
            o.optDouble("openingFloat", 0.0),
            n("cashSales"),
            o.optDouble("cashIn", 0.0),
            o.optDouble("cashOut", 0.0),
            n("cashRefunds"),
            n("expectedCash"),
            o.optInt("salesCount"),
            (0 until moves.length()).map { moves.getJSONObject(it) }.map { m ->
                CashMove(
                    str(m, "type") ?: "",
                    m.optDouble("amount", 0.0),
                    str(m, "reason"),
                    Dates.parse(str(m, "at")) ?: 0L,
                    str(m, "byName"),
                )
            },
        )
    }

    suspend fun cashMove(sessionId: String, type: String, amount: Double, reason: String) {
        withContext(Dispatchers.IO) {
            manage(
                "POST",
                "/api/v1/cash-sessions/$sessionId/movements",
                JSONObject().put("type", type).put("amount", amount).put("reason", reason),
            )
        }
    }

    /** Commandes comptoir encore ouvertes, avec leurs lignes non annulées. */
    suspend fun counterOrders(): List<CounterOrder> = withContext(Dispatchers.IO) {
        // Only orders whose origin is counter and whose status is open are kept, and this
        // filtering happens here rather than in the request.
        val arr = JSONArray(manage("GET", "/api/v1/orders"))
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { str(it, "origin") == "counter" && str(it, "status") == "open" }
            .map { o ->
                val items = o.optJSONArray("items") ?: JSONArray()
                // Cancelled lines are left out of both the summary text and the station counts.
                val live = (0 until items.length()).map { items.getJSONObject(it) }
                    .filter { str(it, "status") != "cancelled" }
                // Lignes envoyées à un poste de préparation
                val stationed = live.filter { (str(it, "station") ?: "none") != "none" }
                // The summary gives a line with quantity 2.0 as "2 × name" and one with 1.5 as
                // "1.5 × name", and a missing quantity counts as 1. The last two values compare
                // lines sent to a station with those marked ready or served, for example 3 and 1.
                CounterOrder(
                    o.getString("id"),
                    str(o, "orderNumber") ?: "",
                    str(o, "note"),
                    o.optDouble("remainingTotal", 0.0),
                    o.optDouble("total", 0.0),
                    Dates.parse(str(o, "createdAt")) ?: 0L,
                    o.optLong("version"),
                    live.joinToString(", ") { line ->
                        val q = line.optDouble("quantity", 1.0)
                        // A remainder of 0 by 1.0 means a whole number, which is printed without a
                        // decimal part.
                        val qs = if (q % 1.0 == 0.0) q.toLong().toString() else q.toString()
                        "$qs \u00d7 ${str(line, "productName")}"
                    },
                    stationed.size,
                    stationed.count { str(it, "status") in setOf("ready", "served") },
                )
            }
    }

    /**
     * Not suspending, so it blocks the calling thread; its only caller here runs it inside
     * withContext(Dispatchers.IO).
     */
    internal fun addLines(orderId: String, lines: List<CartLine>) {
        val items = JSONArray()
        for (line in lines) {
            val item = JSONObject().put("productId", line.product.id).put("quantity", line.quantity)
            if (line.choices.isNotEmpty()) {
                // Choices are sent as their ids, and only when the line has at least one.
                item.put("choices", JSONArray(line.choices.map { it.id }))
            }
            items.put(item)
        }
        // A fresh random idempotency key is made on every call, so two calls count as two separate
        // batches.
        manage(
            "POST",
            "/api/v1/orders/$orderId/items",
            JSONObject().put("idempotencyKey", "tab-lot-${UUID.randomUUID()}").put("items", items),
        )
        // L'échec de l'envoi en préparation est ignoré : les lignes sont déjà enregistrées.
        runCatching { manage("POST", "/api/v1/orders/$orderId/send", JSONObject()) }
    }

    /** Crée la commande comptoir (ou complète celle donnée) et renvoie son identifiant. */
    suspend fun sendCounterOrder(note: String?, lines: List<CartLine>, existingOrderId: String? = null): String =
        withContext(Dispatchers.IO) {
            // With an existing id, no order is created; otherwise the new order's id is read from
            // the response, and getString throws if it is missing.
            val orderId = existingOrderId ?: JSONObject(
                manage(
                    "POST",
                    "/api/v1/orders",
                    JSONObject().put("origin", "counter").put("note", note ?: JSONObject.NULL),
                ),
            ).getString("id")
            // Lines are posted even when the list is empty, and the id is returned after that.
            addLines(orderId, lines)
            orderId
        }

    /*
     * Runs the cashier's server-backed requests for spending approvals, product availability, sales
     * reports and table reservations. Every public method switches to Dispatchers.IO, passes a method,
     * path and optional JSON body to manage, and parses the returned text with org.json into Approval,
     * Report or Reservation values. Reservation reads and writes both go through parseResa, and edits
     * and status changes send the row's version as expectedVersion.
     */
    /** Spending approvals: sends a request and returns its id. */
    suspend fun requestApproval(kind: String, amount: Double, reason: String?, reference: String?): String = withContext(
        Dispatchers.IO) {
        // A null reason is put directly, which org.json treats as removing the key, so it is left
        // out of the body; a null reference is sent as an explicit JSON null.
        // getString throws if the response has no id.
        JSONObject(
            manage(
                "POST", "/api/v1/approvals",
                JSONObject().put("kind", kind).put("amount", amount).put("reason", reason)
                    .put("reference", reference ?: JSONObject.NULL)
            )
        ).getString("id")
    }

    /** Reads an approval's decision; the status falls back to pending. */
    suspend fun approval(id: String): Approval = withContext(Dispatchers.IO) {
        val d = JSONObject(manage("GET", "/api/v1/approvals/$id"))
        // The decider's name and the note stay null when absent.
        Approval(id, str(d, "status") ?: "pending", str(d, "decidedByName"), str(d, "decisionNote"))
    }

    /** Marks a product sold out or available, then refreshes the snapshot (a failed refresh is ignored). */
    suspend fun setSoldOut(productId: String, soldOut: Boolean) =
        withContext(Dispatchers.IO) {
            // A failing POST propagates to the caller, while a failing refresh does not.
            manage("POST", "/api/v1/products/$productId/sold-out", JSONObject().put("soldOut", soldOut))
            runCatching { refreshSnapshot() }
            Unit
        }

    /** Sales report for a period, read from the server's summary. */
    suspend fun report(from: String, to: String): Report = withContext(Dispatchers.IO) {
        val d = JSONObject(manage("GET", "/api/v1/reports/summary?from=$from&to=$to"))
        // getJSONObject throws when kpis is missing, unlike the optional arrays read below.
        val k = d.getJSONObject("kpis")
        fun points(key: String): List<Point> {
            // A missing array yields an empty list, and a missing label becomes an empty string.
            val a = d.optJSONArray(key) ?: JSONArray()
            return (0 until a.length()).map { a.getJSONObject(it) }
                .map { Point(str(it, "label").orEmpty(), it.optInt("count"), it.optDouble("amount", 0.0), it.optDouble("quantity", 0.0)) }
        }
        // Totals per payment method; voided payments are left out.
        val pay = d.optJSONArray("payments") ?: JSONArray()
        // A row without a status counts as captured and is kept.
        val payList = (0 until pay.length()).map { pay.getJSONObject(it) }
            .filter { (str(it, "status") ?: "captured") != "voided" }
        // Rows with no method are grouped under an empty label. For example, two card rows with
        // counts 3 and 2 and amounts 10 and 5 give Point("card", 5, 15.0, 0.0).
        val revenue = payList.groupBy { str(it, "method") ?: "" }
            .map { (m, rs) -> Point(m, rs.sumOf { it.optInt("count") }, rs.sumOf { it.optDouble("amount", 0.0) }, 0.0) }
        // The period falls back to the requested from and to when the server omits them.
        Report(
            str(d, "from") ?: from, str(d, "to") ?: to,
            k.optInt("salesCount"), k.optDouble("gross", 0.0), k.optDouble("refunded", 0.0),
            k.optDouble("net", 0.0), k.optDouble("averageTicket", 0.0), k.optDouble("itemsSold", 0.0),
            k.optInt("voidedCount"), k.optDouble("voidedTotal", 0.0), k.optDouble("creditGranted", 0.0),
            k.optDouble("discounts", 0.0), k.optDouble("taxIncluded", 0.0), k.optDouble("previousGross", 0.0),
            points("byHour"), points("byDay"), points("topProducts"),
            points("byCategory"), points("byCashier"), revenue,
        )
    }

    /** Builds a table reservation from its JSON. */
    internal fun parseResa(r: JSONObject) = Reservation(
        r.getString("id"), str(r, "name") ?: "?", str(r, "phone"), r.optInt("partySize", 2),
        Dates.parse(str(r, "startsAt")) ?: 0L, r.optInt("durationMinutes", 90), str(r, "tableId"),
        str(r, "tableName"), str(r, "status") ?: "booked", str(r, "note"),
        str(r, "orderId"), r.optLong("version")
    )

    /**
     * The day string is placed into the query unchanged.
     */
    suspend fun reservations(day: String): List<Reservation> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/reservations?date=$day"))
        (0 until arr.length()).map { parseResa(arr.getJSONObject(it)) }
    }

    /** Creates a reservation when [id] is null, otherwise edits it. Returns the stored row. */
    suspend fun saveReservation(
        id: String?, name: String, phone: String?, party: Int, at: Long,
        duration: Int, tableId: String?, note: String?, version: Long?
    ): Reservation = withContext(Dispatchers.IO) {
        // Renders UTC ISO-8601, so 0 becomes 1970-01-01T00:00:00Z.
        val iso = Instant.ofEpochMilli(at).toString()
        val body = JSONObject().put("name", name).put("phone", phone ?: JSONObject.NULL)
            .put("partySize", party).put("startsAt", iso).put("durationMinutes", duration)
            .put("tableId", tableId ?: JSONObject.NULL).put("note", note ?: JSONObject.NULL)
        // Each create gets a fresh random idempotency key, so two separate calls make two
        // reservations. An edit is a PATCH whose expectedVersion falls back to 0 when version is
        // null.
        parseResa(if (id == null) { body.put("idempotencyKey", "RSV-${UUID.randomUUID()}"); JSONObject(manage("POST", "/api/v1/reservations", body)) }
        else JSONObject(manage("PATCH", "/api/v1/reservations/$id", body.put("expectedVersion", version ?: 0L))))
    }

    /**
     * Sends the version held in r, so an r read before a later change carries the older number.
     */
    suspend fun reservationStatus(r: Reservation, status: String, reason: String?) = withContext(Dispatchers.IO) {
        manage(
            "POST", "/api/v1/reservations/${r.id}/status",
            JSONObject().put("status", status).put("reason", reason ?: JSONObject.NULL).put("expectedVersion", r.version)
        )
        Unit
    }

    /*
     * Wraps a set of HTTP JSON endpoints for reservations, deliveries and staff attendance, and turns
     * their replies into app model objects. Each public method runs on Dispatchers.IO and calls manage
     * with a method, a path and an optional JSONObject body. The reply is parsed as a JSONObject or a
     * JSONArray, and optional fields get fixed defaults. Shift parsing is shared by present and
     * attendanceReport.
     */
    // ---- Réservations ----

    suspend fun seat(r: Reservation, tableId: String?): String = withContext(Dispatchers.IO) {
        // A null tableId is sent as an explicit JSON null rather than left out, and the new id is
        // read from the reply.
        JSONObject(manage("POST", "/api/v1/reservations/${r.id}/seat",
            JSONObject().put("tableId", tableId ?: JSONObject.NULL))).getString("id")
    }

    // ---- Livraisons ----

    suspend fun deliveries(all: Boolean): List<Delivery> = withContext(Dispatchers.IO) {
        // The flag is put into the query as the text true or false.
        val a = JSONArray(manage("GET", "/api/v1/deliveries?all=$all"))
        (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            Delivery(o.getString("orderId"), str(o, "orderNumber") ?: "", str(o, "customerName") ?: "?",
                str(o, "phone") ?: "", str(o, "address") ?: "", str(o, "landmark"), o.optDouble("fee", 0.0),
                str(o, "driverId"), str(o, "driverName"), str(o, "status") ?: "pending", str(o, "note"),
                Dates.parse(str(o, "createdAt")) ?: 0L, o.optDouble("total", 0.0), o.optDouble("remaining", 0.0),
                o.optInt("itemCount"), o.optInt("readyCount"), o.optInt("preparingCount"), o.optLong("version"))
        }
    }

    suspend fun drivers(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        val a = JSONArray(manage("GET", "/api/v1/deliveries/staff"))
        (0 until a.length()).map { a.getJSONObject(it) }.map { o -> o.getString("id") to ((str(o, "displayName") ?: "?") + if (o.optBoolean("present")) " · présent" else "") }
    }

    suspend fun createDelivery(name: String, phone: String, address: String, landmark: String?, fee: Double, note: String?): String =
        withContext(Dispatchers.IO) { JSONObject(manage("POST", "/api/v1/deliveries", JSONObject()
            .put("customerName", name).put("customerPhone", phone).put("address", address)
            .put("landmark", landmark ?: JSONObject.NULL).put("deliveryFee", fee).put("note", note ?: JSONObject.NULL))).getString("orderId") }

    suspend fun deliveryStatus(d: Delivery, status: String, driverId: String?, reason: String?): Unit = withContext(Dispatchers.IO) {
        manage("POST", "/api/v1/deliveries/${d.orderId}/status", JSONObject().put("status", status)
            .put("driverId", driverId ?: JSONObject.NULL).put("reason", reason ?: JSONObject.NULL).put("expectedVersion", d.version))
    }

    // ---- Présences ----

    suspend fun present(): List<Shift> = withContext(Dispatchers.IO) {
        val a = JSONArray(manage("GET", "/api/v1/attendance/present"))
        (0 until a.length()).map { a.getJSONObject(it) }.map(::parseShift)
    }

    private fun parseShift(s: JSONObject) = Shift(s.getString("id"), str(s, "displayName") ?: "?",
        Dates.parse(str(s, "clockInAt")) ?: 0L, Dates.parse(str(s, "clockOutAt")), s.optDouble("hours", 0.0), s.optBoolean("corrected"))

    suspend fun attendanceReport(from: String?, to: String?): Pair<List<WorkSummary>, List<Shift>> = withContext(Dispatchers.IO) {
        val r = JSONObject(manage("GET", "/api/v1/attendance/report?from=$from&to=$to"))
        // A missing summary or shifts array becomes empty, so either list can come back empty
        // without an error.
        val s = r.optJSONArray("summary") ?: JSONArray()
        val sh = r.optJSONArray("shifts") ?: JSONArray()
        val summary = (0 until s.length()).map { s.getJSONObject(it) }.map { o -> WorkSummary(str(o, "displayName") ?: "?", o.optInt("days"), o.optInt("shifts"), o.optDouble("hours", 0.0), o.optInt("openShifts")) }
        val shifts = (0 until sh.length()).map { sh.getJSONObject(it) }.map(::parseShift)
        summary to shifts
    }

    /*
     * Wraps the attendance, customer and stock endpoints in suspend functions that switch to the IO
     * dispatcher, send a JSON body or query string through manage, and parse the returned text into
     * model objects. Clocking takes two calls in a fixed order: a capture request returns a challenge
     * id, and the clock request must carry that id along with the photo and PIN. Customer list, detail
     * and save results all go through parseCustomer, so their fields map the same way. Missing numeric
     * or text fields fall back to zero, null or placeholder defaults, while a missing id makes
     * getString throw.
     */
    /** Pointage : demande un défi de capture, puis envoie la photo et le PIN ; renvoie le message à afficher. */
    suspend fun clock(staff: Staff, pin: String, photoPng: ByteArray): String = withContext(Dispatchers.IO) {
        // The challenge must be fetched first, because its id links the following clock request to
        // this capture.
        val challenge = JSONObject(
            manage("POST", "/api/v1/attendance/capture",
                JSONObject().put("employeeId", staff.id))
        )
        val challengeId = challenge.getString("id")
        // NO_WRAP keeps the base64 on a single line, so the data URL contains no line breaks.
        val photoDataUrl = "data:image/png;base64," + Base64.encodeToString(photoPng, Base64.NO_WRAP)
        val clocked = JSONObject(
            manage("POST", "/api/v1/attendance/clock",
                JSONObject().put("username", staff.username).put("pin", pin)
                    .put("employeeId", staff.id).put("challengeId", challengeId)
                    .put("photoDataUrl", photoDataUrl))
        )
        // If "at" is missing or unparseable, the time shows as an empty string.
        val at = Dates.parse(clocked.str("at"))?.let { Dates.local(it, "HH:mm") } ?: ""
        // Any action other than exactly "in" is shown as a departure.
        if (clocked.str("action") == "in")
            "Arrivée de ${clocked.str("displayName") ?: staff.displayName} à $at."
        else {
            // A null hoursWorked ends the message with a plain period; otherwise hours use one
            // decimal in the French locale, so 7.5 becomes " · 7,5 h travaillées."
            val hours = if (clocked.isNull("hoursWorked")) "."
            else " · ${"%.1f".format(Locale.FRANCE, clocked.optDouble("hoursWorked"))} h travaillées."
            "Départ de ${clocked.str("displayName") ?: staff.displayName} à $at$hours"
        }
    }

    // ── Clients ──────────────────────────────────────────────────────────────────

    /** URL-encodes a query value, spaces as "+". */
    private fun encPlus(v: String): String = URLEncoder.encode(v, "UTF-8")

    internal fun parseCustomer(c: JSONObject) = Customer(
        id = c.getString("id"), name = c.str("name") ?: "?", phone = c.str("phone"),
        email = c.str("email"), notes = c.str("notes"),
        creditLimit = if (c.isNull("creditLimit")) null else c.optDouble("creditLimit"),
        debt = c.optDouble("debt", 0.0), salesCount = c.optInt("salesCount"),
        totalSpent = c.optDouble("totalSpent", 0.0),
        lastVisit = Dates.parse(c.str("lastVisitAt")),
        points = c.optInt("loyaltyPoints"),
        marketing = c.optBoolean("marketingConsent"), active = c.optBoolean("isActive", true),
        version = c.optLong("version"),
    )

    suspend fun customers(query: String = "", withDebt: Boolean = false): List<Customer> =
        withContext(Dispatchers.IO) {
            val qs = mutableListOf<String>()
            // Blank queries add no parameter; for example, query "ab" with withDebt true builds
            // "?q=" plus encPlus("ab") followed by "&withDebt=true".
            if (query.isNotBlank()) qs += "q=${encPlus(query)}"
            if (withDebt) qs += "withDebt=true"
            // The "?" is added only when at least one parameter exists, so a plain listing
            // requests the bare path.
            val list = JSONArray(manage("GET", "/api/v1/customers" +
                if (qs.isEmpty()) "" else "?" + qs.joinToString("&")))
            (0 until list.length()).map { list.getJSONObject(it) }.map { parseCustomer(it) }
        }

    suspend fun customer(id: String): CustomerDetail = withContext(Dispatchers.IO) {
        val d = JSONObject(manage("GET", "/api/v1/customers/$id"))
        // Missing sales or settlements arrays are read as empty lists instead of failing.
        val sales = d.optJSONArray("sales") ?: JSONArray()
        val settlements = d.optJSONArray("settlements") ?: JSONArray()
        CustomerDetail(
            customer = parseCustomer(d.getJSONObject("customer")),
            sales = (0 until sales.length()).map { sales.getJSONObject(it) }.map {
                // A sale whose createdAt is missing or unparseable gets timestamp 0L; a missing
                // paymentStatus becomes an empty string.
                CustomerSale(it.getString("id"), it.str("documentNumber"),
                    Dates.parse(it.str("createdAt")) ?: 0L, it.optDouble("total", 0.0),
                    it.optDouble("due", 0.0), it.str("paymentStatus") ?: "")
            },
            settlements = (0 until settlements.length()).map { settlements.getJSONObject(it) }.map {
                // Each settlement becomes a triple of method, amount and timestamp, with empty,
                // zero and 0L defaults.
                Triple(it.str("method") ?: "", it.optDouble("amount", 0.0),
                    Dates.parse(it.str("createdAt")) ?: 0L)
            })
    }

    suspend fun saveCustomer(
        id: String?, name: String, phone: String, email: String, notes: String,
        creditLimit: Double?, marketing: Boolean, version: Long?,
    ): Customer = withContext(Dispatchers.IO) {
        // With org.json, put with a null value removes the key, so a null version is left out of
        // the body.
        val body = JSONObject().put("name", name).put("phone", phone).put("email", email)
            .put("notes", notes).put("marketingConsent", marketing)
            .put("version", version)
        // A null creditLimit is omitted entirely rather than sent as a value.
        if (creditLimit != null) body.put("creditLimit", creditLimit)
        // A null id creates the customer with POST; any other id updates that customer with PUT.
        // Both responses are parsed into the saved Customer.
        parseCustomer(JSONObject(
            if (id == null) manage("POST", "/api/v1/customers", body)
            else manage("PUT", "/api/v1/customers/$id", body)))
    }

    /** Règle la dette d'un client ; renvoie le montant appliqué et la monnaie rendue. */
    suspend fun settle(customerId: String, amount: Double, method: String,
                       tendered: Double?, sessionId: String): Pair<Double, Double> =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("customerId", customerId).put("amount", amount)
                .put("method", method).put("sessionId", sessionId)
            // tendered is sent only when the caller supplies it.
            if (tendered != null) body.put("tendered", tendered)
            val r = JSONObject(manage("POST", "/api/v1/sales/settlements", body))
            // If the response lacks appliedTotal, the requested amount is returned; a missing
            // change reads as 0.0.
            r.optDouble("appliedTotal", amount) to r.optDouble("change", 0.0)
        }

    // ── Stock ────────────────────────────────────────────────────────────────────

    suspend fun stockBalances(): List<StockItem> = withContext(Dispatchers.IO) {
        // Defaults per item: unit "unit", level "ok", quantity and value 0.0; ingredient is true
        // only when productType is exactly "ingredient".
        val list = JSONArray(manage("GET", "/api/v1/inventory/balances"))
        (0 until list.length()).map { list.getJSONObject(it) }.map { o ->
            StockItem(
                productId = o.getString("productId"), name = o.str("name") ?: "?",
                category = o.str("category"), unit = o.str("unit") ?: "unit",
                quantity = o.optDouble("quantity", 0.0),
                threshold = if (o.isNull("alertThreshold")) null else o.optDouble("alertThreshold"),
                lastCost = if (o.isNull("lastCost")) null else o.optDouble("lastCost"),
                value = o.optDouble("value", 0.0), level = o.str("level") ?: "ok",
                ingredient = o.str("productType") == "ingredient",
            )
        }
    }

    suspend fun stockMovements(productId: String): List<StockMove> = withContext(Dispatchers.IO) {
        val list = JSONArray(manage("GET", "/api/v1/inventory/products/$productId/movements"))
        (0 until list.length()).map { list.getJSONObject(it) }.map {
            // A missing type becomes an empty string, and an unparseable createdAt becomes 0L.
            StockMove(it.str("type") ?: "", it.optDouble("quantity", 0.0),
                it.str("reason"), Dates.parse(it.str("createdAt")) ?: 0L, it.str("createdBy"))
        }
    }

    /** Enregistre un mouvement de stock pour un produit. */
    suspend fun stockMove(productId: String, type: String, quantity: Double,
                          reason: String, reasonCode: String? = null,
                          unitCost: Double? = null) {
        // The response from manage is discarded, so callers get no result beyond completion.
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("productId", productId).put("type", type)
                .put("quantity", quantity).put("reason", reason)
            if (reasonCode != null) body.put("reasonCode", reasonCode)
            // A unitCost of zero or less is treated the same as no cost and is not sent.
            if (unitCost != null && unitCost > 0) body.put("unitCost", unitCost)
            manage("POST", "/api/v1/inventory/movements", body)
        }
    }

    /*
     * Reads and updates purchase orders, suppliers and establishments through the inventory API. Each
     * suspend method switches to the IO dispatcher and calls manage with an HTTP method, a path and
     * sometimes a JSON body. Returned JSON text becomes model objects, and order reads all go through
     * parsePurchase. Receiving and saving hand this repository to separate body helpers.
     */
    /**
     * Missing optional fields fall back to defaults. A missing order id or line productId makes
     * getString throw, which aborts the whole list parse.
     */
    internal fun parsePurchase(o: JSONObject): PurchaseOrder {
        val la = o.optJSONArray("lines") ?: JSONArray()
        val lines = (0 until la.length()).map { la.getJSONObject(it) }.map { l ->
            PurchaseLine(
                l.getString("productId"), l.str("name") ?: "?", l.str("unit") ?: "unit",
                l.optDouble("quantity", 0.0), l.optDouble("receivedQuantity", 0.0),
                l.optDouble("unitCost", 0.0),
            )
        }
        // lineCount prefers the server value, so with no lineCount and three parsed lines it
        // becomes 3. A missing status becomes draft, so such an order passes the open-order filter
        // in purchaseOrders. An absent version reads as 0.
        return PurchaseOrder(
            id = o.getString("id"), number = o.str("number") ?: "",
            supplier = o.str("supplierName") ?: "", status = o.str("status") ?: "draft",
            expectedOn = Dates.parse(o.str("expectedOn")),
            total = o.optDouble("total", 0.0), lineCount = o.optInt("lineCount", lines.size),
            lines = lines,
            supplierId = o.str("supplierId") ?: "",
            version = o.optLong("version"),
            notes = o.str("notes"),
            createdAt = Dates.parse(o.str("createdAt")),
        )
    }

    /** Commandes actionnables (ouvertes) : brouillon, envoyée ou partiellement reçue. */
    suspend fun purchaseOrders(): List<PurchaseOrder> = withContext(Dispatchers.IO) {
        // This uses the same endpoint as allPurchaseOrders. Filtering happens here after every
        // order is parsed, so closed orders are still downloaded.
        val arr = JSONArray(manage("GET", "/api/v1/inventory/purchase-orders"))
        (0 until arr.length()).map { parsePurchase(arr.getJSONObject(it)) }
            .filter { it.status in setOf("draft", "sent", "partially_received") }
    }

    suspend fun purchaseOrder(id: String): PurchaseOrder = withContext(Dispatchers.IO) {
        parsePurchase(JSONObject(manage("GET", "/api/v1/inventory/purchase-orders/$id")))
    }

    /**
     * Runs receiveBody on the IO dispatcher with the order id, line pairs and key.
     */
    suspend fun receive(orderId: String, lines: List<Pair<String, Double>>, key: String): PurchaseOrder =
        withContext(Dispatchers.IO) { receiveBody(lines, orderId, key) }

    suspend fun allPurchaseOrders(): List<PurchaseOrder> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/inventory/purchase-orders"))
        (0 until arr.length()).map { parsePurchase(arr.getJSONObject(it)) }
    }

    /**
     * A missing isActive counts as active, and a missing openOrders reads as 0.
     */
    suspend fun suppliers(): List<Supplier> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/inventory/suppliers"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            Supplier(o.getString("id"), o.str("name") ?: "?", o.str("contactName"), o.str("phone"),
                o.str("email"), o.str("notes"), o.optBoolean("isActive", true), o.optLong("version"),
                o.optInt("openOrders"))
        }
    }

    suspend fun saveSupplier(
        id: String?, name: String, contact: String?, phone: String?, email: String?,
        notes: String?, active: Boolean, version: Long?,
    ) {
        withContext(Dispatchers.IO) { saveSupplierCall(name, contact, phone, email, notes, active, version, id) }
    }

    suspend fun savePurchaseOrder(
        id: String?, supplierId: String, expectedOn: String?, notes: String?,
        lines: List<DraftLine>, version: Long?, send: Boolean,
    ): PurchaseOrder = withContext(Dispatchers.IO) {
        savePurchaseOrderBody(supplierId, expectedOn, notes, version, id, send, lines)
    }

    suspend fun cancelPurchaseOrder(po: PurchaseOrder) {
        withContext(Dispatchers.IO) {
            // Sends the order's version as expectedVersion and discards the response. An order
            // parsed without a version sends 0.
            manage("POST", "/api/v1/inventory/purchase-orders/${po.id}/cancel",
                JSONObject().put("expectedVersion", po.version))
        }
    }
    suspend fun otherEstablishments(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/inventory/establishments"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { Pair(it.getString("id"), it.str("name") ?: "?") }
    }

    /*
     * Wraps stock-transfer, recipe, price-history and kitchen-order endpoints as suspend calls that
     * run on the IO dispatcher. Each read sends a request through manage, parses the reply text as a
     * JSON array and maps every object into a model, filling defaults where fields are missing. Writes
     * build a JSONObject body and send it with POST or PUT; only the transfer write then calls
     * refreshSnapshot.
     */
    // ---------------------------------------------------------------------
    // Stock transfers
    // ---------------------------------------------------------------------
    suspend fun stockTransfers(): List<StockTransfer> = withContext(Dispatchers.IO) {
        // The reply must be a JSON array; otherwise the JSONArray constructor throws
        // JSONException, which reaches the caller.
        val arr = JSONArray(manage("GET", "/api/v1/inventory/transfers"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            val out = str(o, "direction") == "out"
            // A createdAt that Dates.parse cannot read becomes 0L, so the row is kept. The lines
            // field stays a raw string, empty when absent.
            StockTransfer(
                Dates.parse(str(o, "createdAt")) ?: 0L,
                out,
                (if (out) str(o, "toName") else str(o, "fromName")) ?: "?",
                str(o, "lines").orEmpty(),
                str(o, "reason"),
                str(o, "createdBy")
            )
        }
    }

    /** Sends a stock transfer to another establishment, then refreshes the snapshot; refresh failures are ignored. */
    suspend fun createTransfer(toId: String, lines: List<DraftLine>, reason: String?, key: String): Unit =
        withContext(Dispatchers.IO) {
            // A blank or whitespace-only reason is sent as JSON null rather than an empty string,
            // and the caller's idempotencyKey goes with every attempt.
            manage("POST", "/api/v1/inventory/transfers", JSONObject()
                .put("toEstablishmentId", toId)
                .put("idempotencyKey", key)
                .put("reason", reason?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                .put("lines", JSONArray().apply {
                    lines.forEach { put(JSONObject().put("productId", it.productId).put("quantity", it.quantity)) }
                }))
            // The transfer has already been posted at this point, so a refresh exception is caught
            // here and the call still completes.
            runCatching { refreshSnapshot() }
        }

    // ---------------------------------------------------------------------
    // Recipes (ingredients)
    // ---------------------------------------------------------------------
    suspend fun recipe(productId: String): List<RecipeLine> = withContext(Dispatchers.IO) {
        // ingredientId is read with getString, so a line without it throws, while a missing
        // quantity becomes 0.0.
        val arr = JSONArray(manage("GET", "/api/v1/catalog/products/$productId/recipe"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            RecipeLine(o.getString("ingredientId"), str(o, "name") ?: "?", str(o, "unit") ?: "unit", o.optDouble("quantity", 0.0))
        }
    }

    suspend fun saveRecipe(productId: String, lines: List<Pair<String, Double>>): Unit = withContext(Dispatchers.IO) {
        // The body lists the pairs in the order given; an empty list sends "lines" as an empty
        // array.
        manage("PUT", "/api/v1/catalog/products/$productId/recipe", JSONObject().put("lines", JSONArray().apply {
            lines.forEach { (ingredientId, qty) ->
                put(JSONObject().put("ingredientId", ingredientId).put("quantity", qty))
            }
        }))
    }

    // ---------------------------------------------------------------------
    // Price history
    // ---------------------------------------------------------------------
    suspend fun priceHistory(productId: String): List<PriceChange> = withContext(Dispatchers.IO) {
        // isNull is true for both a missing and a null oldPrice, so either case gives null, while
        // a missing newPrice gives 0.0.
        val arr = JSONArray(manage("GET", "/api/v1/catalog/products/$productId/prices"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            PriceChange(
                Dates.parse(str(o, "changedAt")) ?: 0L,
                str(o, "changedBy"),
                if (o.isNull("oldPrice")) null else o.optDouble("oldPrice"),
                o.optDouble("newPrice", 0.0)
            )
        }
    }

    // ---------------------------------------------------------------------
    // Kitchen orders
    // ---------------------------------------------------------------------
    suspend fun kitchen(station: String): List<KitchenItem> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/kitchen?station=$station"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            val table = str(o, "tableName") ?: "À emporter"
            // The counter flag tests the table name after the fallback, so takeaway items are
            // never counter items. An unreadable sentAt uses the current time, a present ackAt
            // marks the item acknowledged, and a missing station falls back to the requested one.
            KitchenItem(
                o.getString("id"),
                o.getString("orderId"),
                str(o, "orderNumber").orEmpty(),
                table,
                str(o, "waiterName"),
                str(o, "productName") ?: "?",
                o.optDouble("quantity", 1.0),
                str(o, "notes"),
                str(o, "status") ?: "new",
                Dates.parse(str(o, "sentAt")) ?: System.currentTimeMillis(),
                str(o, "addedBy"),
                str(o, "station") ?: station,
                str(o, "ackAt") != null,
                table.startsWith("Comptoir")
            )
        }
    }

    data class Totals(val vat: Double, val ht: Double, val serviceCharge: Double, val stamp: Double, val gp: Double)

    /**
     * Extends IOException, so callers that already catch IOException for network failures also
     * catch this one.
     */
    class InsufficientStockException(message: String) : IOException(message)

    private val _online = MutableStateFlow(true)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    /** Localisations disponibles. */
    data class LocationOption(val id: String, val name: String, val type: String, val tolerateNoSession: Boolean)

    private val _locations = MutableStateFlow<List<LocationOption>>(emptyList())
    val locations: StateFlow<List<LocationOption>> = _locations.asStateFlow()

    /** Capacité par serveur. */
    private val _capacity = MutableStateFlow<Map<String, ServerLoad>>(emptyMap())
    val capacity: StateFlow<Map<String, ServerLoad>> = _capacity.asStateFlow()

    data class ServerLoad(val staffId: String, val open: Int, val gp: Int)

    // ── Suivi des commandes ─────────────────────────────────────────────

    suspend fun setItemStatus(itemId: String, status: String) {
        withContext(Dispatchers.IO) {
            // The server response is discarded; only failures propagate to the caller.
            manage("POST", "/api/v1/order-items/$itemId/status", JSONObject().put("status", status))
        }
    }

    suspend fun ackKitchen(ids: List<String>) {
        withContext(Dispatchers.IO) {
            manage("POST", "/api/v1/order-items/ack", JSONObject().put("itemIds", JSONArray(ids)))
        }
    }

    suspend fun serveAll(orderId: String) {
        withContext(Dispatchers.IO) {
            manage("POST", "/api/v1/orders/$orderId/serve-all", JSONObject())
        }
    }

    /**
     * Sends the version the caller holds and parses the server's reply into a fresh OrderInfo.
     */
    suspend fun requestBill(order: OrderInfo): OrderInfo = withContext(Dispatchers.IO) {
        parseOrder(
            JSONObject(
                manage(
                    "POST", "/api/v1/orders/${order.id}/request-bill",
                    JSONObject().put("expectedVersion", order.version),
                ),
            ),
        )
    }

    // ── Encaissement commande préparée ────────────────────────────────

    /**
     * Encaisse les lignes d'une commande en une transaction POS-device
     * (sales[].orderId/orderItemIds). Partiel : [itemIds] = sous-ensemble des lignes.
     */
    suspend fun payOrder(
        cashier: Staff,
        session: OpenSession?,
        order: OrderInfo,
        payments: List<Payment>,
        itemIds: List<String>? = null,
    ): LocalSale = withContext(Dispatchers.IO) {
        // Rights are re-evaluated here from the snapshot rather than read from the cached rights
        // flow.
        val snap = _snapshot.value ?: throw IOException("Catalogue absent : synchronisez la tablette.")
        val r = guard.evaluate(snap)
        if (!r.canSell) throw IOException(r.message ?: "Ventes bloquées.")

        // A new key is generated on every call, so retrying payOrder submits a distinct sale.
        val key = UUID.randomUUID().toString()
        // For prefix T1 and counter 42 this gives T1-000042; padStart never truncates numbers
        // longer than six digits.
        val number = snap.prefix + "-" + store.nextTicketNumber().toString().padStart(6, '0')

        // Items stay empty because the lines are identified by orderId and orderItemIds; a null or
        // empty itemIds sends NULL, meaning the whole order.
        val sale = JSONObject()
            .put("key", key)
            .put("number", number)
            .put("cashierId", cashier.id)
            .put("occurredAt", Dates.iso(r.effectiveNow))
            .put("offline", false)
            .put("cashSessionId", session?.id ?: JSONObject.NULL)
            .put("items", JSONArray())
            .put("orderId", order.id)
            .put("orderVersion", order.version)
            .put("orderItemIds", if (!itemIds.isNullOrEmpty()) JSONArray(itemIds) else JSONObject.NULL)
        val paymentsJson = JSONArray().apply {
            payments.forEach { p ->
                put(
                    JSONObject()
                        .put("method", p.method)
                        .put("amount", p.amount)
                        .put("amountTendered", p.tendered ?: JSONObject.NULL)
                        .put("providerReference", p.reference ?: JSONObject.NULL),
                )
            }
        }
        val body = JSONObject().put("sales", JSONArray().put(sale.put("payments", paymentsJson)))
        // The sessions key is added only when at least one session is open.
        sessionsJson().takeIf { it.length() > 0 }?.let { body.put("sessions", it) }

        val response = JSONObject(api.call("POST", "/api/v1/pos-device/sales", body))
        applySessionResults(response)
        // Only the first result is read, matching the single sale sent; any status other than ok
        // throws with the server's error text.
        val first = response.getJSONArray("results").getJSONObject(0)
        if (first.optString("status") != "ok") {
            throw IOException(str(first, "error") ?: "Encaissement refusé.")
        }

        // Lignes non payées, restreintes à [itemIds] quand fourni.
        val lines = order.lines
            .filter { !it.paid && (itemIds.isNullOrEmpty() || itemIds.contains(it.id)) }
            .mapIndexed { i, line ->
                val product = Product(
                    line.productId ?: line.id, line.name, line.unitPrice, null, null, "", "none", false,
                    emptyList(), emptyList(),
                )
                // Cart line ids are list indices 0, 1, …, and the product falls back to the line
                // id when productId is null.
                CartLine(i.toLong(), product, line.quantity)
            }
        // With lines of 2 × 1500 and 1 × 500 selected, the fallback is 3500; a full payment falls
        // back to order.remaining, and a server-provided total wins either way.
        val fallbackTotal = if (!itemIds.isNullOrEmpty()) lines.sumOf { it.total } else order.remaining
        val total = first.optDouble("total", fallbackTotal)

        // The sale is stored as already sent, with the server's documentNumber when returned.
        val local = LocalSale(
            key, number, cashier.id, cashier.displayName, r.effectiveNow, session?.id, lines, payments, null,
            total, total, "sent", str(first, "documentNumber"), null, 0, false,
        )
        db.insertSale(local)
        refreshCounters()
        local
    }

    // ── Transfert / scission de lignes ──────────────────────────────────

    suspend fun transferOrder(order: OrderInfo, tableId: String): String? = withContext(Dispatchers.IO) {
        // Returns the new table name from the response, or null when absent.
        str(
            JSONObject(
                manage(
                    "POST", "/api/v1/orders/${order.id}/transfer",
                    JSONObject().put("tableId", tableId).put("expectedVersion", order.version),
                ),
            ),
            "tableName",
        )
    }

    suspend fun splitItem(order: OrderInfo, itemId: String, quantity: Double) = withContext(Dispatchers.IO) {
        manage(
            "POST", "/api/v1/orders/${order.id}/items/$itemId/split",
            JSONObject().put("quantity", quantity).put("expectedVersion", order.version),
        )
        // Re-fetches the order after the split so the caller gets the server's updated lines and
        // version.
        this@Repo.order(order.id)
    }

    /** Valeur du champ [k] ; une chaîne est lue comme JSON (tableau ou objet), null si illisible. */
    private fun jsonField(o: JSONObject, k: String): Any? {
        // An absent key and an explicit JSON null both give null.
        if (!o.has(k) || o.isNull(k)) return null
        val value = o.get(k)
        // A string starting with [ after trimming is parsed as an array, anything else as an
        // object; "abc" fails both and yields null.
        if (value is String) {
            return runCatching {
                if (value.trim().startsWith("[")) JSONArray(value) else JSONObject(value)
            }.getOrNull()
        }
        // Non-string values, including nested objects and numbers, are returned unchanged.
        return value
    }

    /** Première valeur non nulle parmi [keys]. */
    private fun JSONObject.pick(vararg keys: String): Any? {
        for (key in keys) {
            // A key that is present but holds JSON null is skipped, so the next key is tried.
            val value = if (has(key) && !isNull(key)) get(key) else null
            if (value != null) return value
        }
        return null
    }

    /*
     * Reads QR menu orders, the kitchen board, closings and failed print jobs from API paths, maps the
     * JSON into model objects, and accepts or rejects QR orders. Each suspend function moves to
     * Dispatchers.IO, calls manage with an HTTP method and path, and converts each array element,
     * filling defaults for absent fields. The calls are independent of one another.
     */
    // ─── QR menu orders ───

    suspend fun qrOrders(): List<QrOrder> = withContext(Dispatchers.IO) {
        // If the response is not a JSON array, the org.json constructor throws and the whole call
        // fails.
        val arr = JSONArray(manage("GET", "/api/v1/menu-orders"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            val items = (jsonField(o, "items") as? JSONArray) ?: JSONArray()
            val details = (jsonField(o, "details") as? JSONObject) ?: JSONObject()
            // Only id is required, since getString throws when it is missing. Other fields fall
            // back: mode "table", total 0.0, guests 2, item quantity 1.0, price 0.0. Each item
            // field is read under two key spellings.
            QrOrder(
                id = o.getString("id"),
                mode = str(o, "mode") ?: "table",
                table = str(o, "table"),
                total = o.optDouble("total", 0.0),
                items = (0 until items.length()).map { items.getJSONObject(it) }.map {
                    QrItem(it.pick("Id", "id")?.toString() ?: "",
                           it.pick("Name", "name")?.toString() ?: "?",
                           (it.pick("Quantity", "quantity") as? Number)?.toDouble() ?: 1.0,
                           (it.pick("Price", "price") as? Number)?.toDouble() ?: 0.0)
                },
                name = str(details, "name"),
                phone = str(details, "phone"),
                guests = details.optInt("guests", 2),
                startsAt = str(details, "startsAt"),
                paidRef = details.optJSONObject("payment")?.let { str(it, "reference") },
                note = str(details, "note"))
        }
    }

    suspend fun rejectQr(id: String): Unit = withContext(Dispatchers.IO) {
        manage("POST", "/api/v1/menu-orders/$id/reject", JSONObject())
    }

    suspend fun acceptQr(r: QrOrder, tableId: String?): Unit = withContext(Dispatchers.IO) {
        // tableId is sent only when given; otherwise the body is an empty object.
        manage("POST", "/api/v1/menu-orders/${r.id}/accept", JSONObject().apply {
            if (tableId != null) put("tableId", tableId)
        })
    }

    // ─── Kitchen board ───

    suspend fun board(): List<BoardOrder> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/kitchen/board"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // The label falls back to number, then to "". ready is true only for the exact status
            // "ready".
            BoardOrder(it.getString("orderId"), str(it, "number") ?: "", str(it, "label") ?: str(it, "number") ?: "", str(it, "status") == "ready")
        }
    }

    // ─── Closings ───

    suspend fun closings(): Pair<List<Closing>, Pair<Boolean, String>> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/closings"))
        // A failed verify request is swallowed, so the closings still load.
        val verify = runCatching { JSONObject(manage("GET", "/api/v1/closings/verify")) }.getOrNull()
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // An unparsable periodEnd becomes 0L.
            Closing(it.getString("id"), it.optInt("number"), Dates.parse(str(it, "periodEnd")) ?: 0L,
                    str(it, "closedByName"), it.optInt("salesCount"), it.optDouble("net", 0.0), it.optInt("openSessions"))
        }
        // Without a verify response the result is (list, (true, "")).
        list to ((verify?.optBoolean("valid", true) ?: true) to (verify?.let { str(it, "message") } ?: ""))
    }

    suspend fun closingText(id: String): String = withContext(Dispatchers.IO) {
        // A missing text field yields "".
        str(JSONObject(manage("GET", "/api/v1/closings/$id")), "text") ?: ""
    }

    // ─── Failed print jobs ───

    suspend fun failedPrints(): List<PrintJob> = withContext(Dispatchers.IO) {
        val arr = JSONArray(manage("GET", "/api/v1/print-jobs?status=failed"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // A missing createdAt becomes 0L.
            PrintJob(it.getString("id"), str(it, "documentType") ?: "", str(it, "documentNumber"),
                     str(it, "printerName"), str(it, "lastError"), Dates.parse(str(it, "createdAt")) ?: 0L)
        }
    }

    /*
     * Runs print-job and team-management requests on the IO dispatcher, sending most of them through
     * manage and parsing the JSON text it returns. Fetching ESC/POS bytes needs onlineToken and fails
     * early when it is null. After each user change a snapshot refresh follows, and any failure of
     * that refresh is ignored.
     */
    suspend fun retryPrint(id: String): Unit = withContext(Dispatchers.IO) {
        manage("POST", "/api/v1/print-jobs/$id/retry", JSONObject())
    }

    suspend fun printJobBytes(id: String, width: Int): ByteArray = withContext(Dispatchers.IO) {
        // Without a token no request is made and the caller gets an IOException with this message.
        val token = onlineToken ?: throw IOException("Connexion Internet nécessaire : verrouillez puis reconnectez-vous avec Internet.")
        api.bytes("/api/v1/print-jobs/$id/escpos?width=$width", mapOf("Authorization" to "Bearer $token"))
    }

    suspend fun printJobDone(id: String) = withContext(Dispatchers.IO) {
        // A failed report is swallowed, and the explicit Unit keeps the Result out of the return
        // type.
        runCatching { manage("POST", "/api/v1/print-jobs/$id/result", JSONObject().put("success", true).put("status", "printed")) }
        Unit
    }

    suspend fun team(): Pair<List<TeamUser>, List<Role>> = withContext(Dispatchers.IO) {
        val users = JSONArray(manage("GET", "/api/v1/users"))
        val roles = JSONArray(manage("GET", "/api/v1/roles"))
        (0 until users.length()).map { users.getJSONObject(it) }.map {
            // Missing fields fall back to defaults: displayName "?", status "active", editable
            // true, and empty strings for the rest.
            TeamUser(it.getString("id"), it.str("username") ?: "", it.str("displayName") ?: "?", it.str("roleCode") ?: "", it.str("roleName") ?: "", it.str("status") ?: "active", it.optBoolean("isSelf"), it.optBoolean("editable", true), it.optBoolean("hasPin"), it.str("approval"))
        } to (0 until roles.length()).map { roles.getJSONObject(it) }.map { Role(it.str("code") ?: "", it.str("name") ?: "") }
    }

    // Returns true when the new account still awaits approval.
    suspend fun createUser(username: String, name: String, role: String, pin: String): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().put("username", username.trim()).put("displayName", name.trim()).put("roleCode", role).put("password", JSONObject.NULL).put("pin", pin)
        val created = JSONObject(manage("POST", "/api/v1/users", body))
        // The account already exists at this point, so a refresh failure must not fail the call.
        runCatching { refreshSnapshot() }
        // Either flag marks the account as pending, e.g. approval "pending" with no
        // pendingApproval field gives true.
        created.optBoolean("pendingApproval") || created.str("approval") == "pending"
    }

    suspend fun updateUser(id: String, name: String, role: String, active: Boolean): Unit = withContext(Dispatchers.IO) {
        manage("PUT", "/api/v1/users/$id", JSONObject().put("displayName", name.trim()).put("roleCode", role).put("isActive", active))
        runCatching { refreshSnapshot() }
    }

    suspend fun resetPin(id: String, pin: String): Unit = withContext(Dispatchers.IO) {
        manage("POST", "/api/v1/users/$id/credentials", JSONObject().put("password", JSONObject.NULL).put("pin", pin))
        runCatching { refreshSnapshot() }
    }

    /*
     * Repo combines a Store, a LicenseGuard and a LocalDb, all built from the same Context, with an IO
     * coroutine scope for background sync. Coupon and promotion reads fetch a JSON array through
     * manage and map each object into a model, filling defaults for absent fields; saves hand off to
     * work functions on the IO dispatcher. Offline login checks a PIN against the cached store, and a
     * cash session is written to the local database first, then a sync is launched without waiting.
     */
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
        withContext(Dispatchers.IO) { saveCouponBody(c, id) }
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
            savePromotionBody(existing, name, kind, value, scope, categoryId, days, start, end, active)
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

    /*
     * Records point-of-sale sales and closes cash sessions, keeping a local database and a server API
     * in step. A sale is first checked against the current catalogue snapshot and access rights. It is
     * then stored locally as pending and sent together with any pending sessions. The server's status
     * for that sale decides whether the row is marked sent, deleted, or left pending for a later sync.
     * Sales that need the server (credit, coupon, points, approved discount) are refused and removed
     * if no confirmed answer arrives. Closing a session runs a sync first and refuses while that
     * session's opening or sales are unsent.
     */
    /**
     * Runs on the IO dispatcher and never throws for business reasons; every refusal comes back as
     * SellResult.Refused with a user message.
     */
    suspend fun sell(
        cashier: Staff,
        session: OpenSession?,
        lines: List<CartLine>,
        payments: List<Payment>,
        discount: Discount?,
        customer: Customer?,
        coupon: Pair<String, Double>?,
        points: Pair<Int, Double>?,
    ): SellResult = withContext(Dispatchers.IO) {
        val snapshot = _snapshot.value
            ?: return@withContext SellResult.Refused("Catalogue absent : synchronisez la tablette.")
        // Droits réévalués au moment de la vente.
        val access = guard.evaluate(snapshot)
        if (!access.canSell) return@withContext SellResult.Refused(access.message ?: "Ventes bloquées.")
        // Worked example: gross 10000, discount amountOn returning 1000, coupon 500, points 200
        // give afterDiscount 9000, afterCoupon 8500, net 8300; only gross and net are rounded.
        val gross = Money.round(lines.sumOf { it.total })
        val afterDiscount = gross - (discount?.amountOn(gross) ?: 0.0)
        val afterCoupon = afterDiscount - (coupon?.second ?: 0.0)
        val net = Money.round(afterCoupon - (points?.second ?: 0.0))
        // Credit uses a 0.5 tolerance: with net 8300, paid 8299.6 counts as full payment while
        // 8299.4 makes it a credit sale.
        val paid = payments.sumOf { it.amount }
        // Vente à crédit = encaissement incomplet ; l'ardoise exige un ou une cliente.
        val credit = paid < net - 0.5
        if (credit && customer == null)
            return@withContext SellResult.Refused("Montant insuffisant.")

        // Crédit, coupon, points ou remise approuvée (PIN ou validation) passent par le
        // serveur : hors ligne depuis plus de 2 min, la vente est refusée avant tout
        // enregistrement local.
        val needsOnline = credit || coupon != null || points != null ||
            discount?.approverPin != null || discount?.approvalId != null
        // The flow may report offline, but a sync less than 120000 ms ago still allows an attempt;
        // only a longer gap refuses before anything is written.
        if (needsOnline && !_sync.value.online && System.currentTimeMillis() - store.lastSyncAt >= 120_000) {
            return@withContext SellResult.Refused(
                if (credit) "Vente à crédit : connexion Internet nécessaire."
                else "Coupon, points ou remise du responsable : connexion Internet nécessaire.",
            )
        }
        // La vente est d'abord enregistrée localement, en attente d'envoi.
        val number = "${snapshot.prefix}-${store.nextTicketNumber().toString().padStart(6, '0')}"
        // The random key identifies the row for markSent and deleteUnsent, and occurredAt comes
        // from the rights evaluation rather than the device clock.
        val sale = LocalSale(
            key = UUID.randomUUID().toString(), number = number,
            cashierId = cashier.id, cashierName = cashier.displayName,
            occurredAt = access.effectiveNow, sessionId = session?.id,
            lines = lines, payments = payments, discount = discount,
            subtotal = gross, total = net,
            status = "pending", serverNumber = null, error = null,
            attempts = 0, offline = true,
            customerId = customer?.id, customerName = customer?.name,
            couponCode = coupon?.first, couponAmount = coupon?.second ?: 0.0,
            redeemPoints = points?.first ?: 0, pointsAmount = points?.second ?: 0.0,
        )
        // Inserted before any network call, so a timeout or crash during sending still leaves the
        // sale stored as pending.
        db.insertSale(sale)

        // Hors ligne depuis plus de 2 min : pas de tentative réseau, la vente reste en attente.
        if (!_sync.value.online && System.currentTimeMillis() - store.lastSyncAt >= 120_000) {
            refreshCounters()
            return@withContext SellResult.Done(sale)
        }

        try {
            val body = JSONObject().put("sales", JSONArray().put(sale.toJson(offlineFlag = false)))
            // Les sessions en attente partent avec la vente.
            sessionsJson().takeIf { it.length() > 0 }?.let { body.put("sessions", it) }
            // Only one sale is sent, so only the first entry of results is read; the call has an
            // 8-second timeout.
            val resp = JSONObject(api.call("POST", "/api/v1/pos-device/sales", body, timeoutSeconds = 8L))
            // Session results are applied before the sale result is read, so a failure here is
            // handled by the same catch blocks.
            applySessionResults(resp)
            val res = resp.getJSONArray("results").getJSONObject(0)
            // Any parsed response proves connectivity, whatever the sale's status turns out to be.
            _sync.value = _sync.value.copy(online = true)
            when (res.optString("status")) {
                "ok" -> {
                    // Vente acceptée : marquée envoyée avec le numéro du serveur.
                    db.markSent(sale.key, res.str("documentNumber"))
                    refreshCounters()
                    return@withContext SellResult.Done(
                        sale.copy(status = "sent", serverNumber = res.str("documentNumber"), offline = false)
                    )
                }
                "rejected" -> {
                    // The pending-only delete means a row already marked sent can never be removed
                    // here.
                    deleteUnsent(sale.key)
                    return@withContext SellResult.Refused(res.str("error") ?: "Vente refusée par le serveur.")
                }
                "price_changed" -> {
                    // Prix modifié : on recharge le catalogue et on demande une relecture du panier.
                    deleteUnsent(sale.key)
                    // A failed catalogue refresh is ignored; the refusal is returned either way,
                    // with the extra true argument setting it apart from other refusals.
                    runCatching { refreshSnapshot() }
                    return@withContext SellResult.Refused(res.str("error") ?: "Prix modifiés : vérifiez le panier.", true)
                }
                else -> {
                    // Autre statut : la vente reste en attente, sauf si elle exige le serveur.
                    if (needsOnline) {
                        // An unknown status gives no confirmation, so a server-dependent sale is
                        // removed rather than left pending.
                        deleteUnsent(sale.key)
                        return@withContext SellResult.Refused(
                            res.str("error") ?: "Serveur occupé : réessayez la vente à crédit.",
                        )
                    }
                }
            }
        } catch (e: ApiException) {
            // Tablette retirée : on passe en « révoqué ».
            if (e.status == 401 && e.code == "device_required") _revoked.value = true
        } catch (e: IOException) {
            _sync.value = _sync.value.copy(online = false) // hors ligne : la vente attend
        }
        // Reached after an API error, a network failure, or an unknown status on an ordinary sale;
        // server-dependent sales are dropped here so none waits for a later sync.
        if (needsOnline) {
            deleteUnsent(sale.key)
            return@withContext SellResult.Refused(
                "Connexion perdue : la vente n'a pas été enregistrée. Réessayez.",
            )
        }
        // An ordinary sale that could not be confirmed stays pending locally and is reported as
        // done.
        refreshCounters()
        SellResult.Done(sale)
    }

    /** Retire une vente du cache tant qu'elle n'est pas partie. */
    private fun deleteUnsent(key: String) {
        db.writableDatabase.delete("sales", "key = ? and status = 'pending'", arrayOf(key))
    }

    /**
     * Returns the server's closing report; failures surface as IOException with a message meant
     * for the user.
     */
    suspend fun closeSession(cashier: Staff, session: OpenSession, counted: Double, note: String?): JSONObject =
        withContext(Dispatchers.IO) {
            // Le montant attendu doit inclure toutes les ventes : on tente un envoi
            // d'abord. Si des données restent en attente, on refuse la clôture.
            syncNow(refresh = false)
            // Ouverture de la caisse pas encore envoyée : le serveur ne connaît pas cette session.
            if (db.sessionPending(session.id)) {
                throw IOException("L'ouverture de la caisse n'a pas encore été envoyée : connectez la tablette.")
            }
            // Counts pending sales for this session only, so unsent sales from other sessions do
            // not block the close.
            if (db.pendingForSession(session.id) > 0) {
                throw IOException("Des ventes n'ont pas encore été envoyées : connectez la tablette avant de fermer.")
            }
            val body = JSONObject().put("cashierId", cashier.id).put("countedCash", counted).put("note", note ?: JSONObject.NULL)
            // The local session is closed only after the server accepts, so a failed call leaves
            // it open and retryable.
            val report = JSONObject(api.call("POST", "/api/v1/pos-device/sessions/${session.id}/close", body))
            db.closeSession(session.id)
            runCatching { refreshSnapshot() }
            refreshCounters()
            report
        }

    // --- Requêtes locales ---
    fun sessionTotals(id: String) = db.sessionTotals(id)

    fun todaySales(): List<LocalSale> {
        // Midnight is computed in the device's default time zone.
        val midnight = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
        }.timeInMillis
        return db.salesSince(midnight)
    }

    fun keptSales(): List<LocalSale> = db.keptSales()

    data class Category(val id: String, val name: String)

    data class BoardOrder(
        val orderId: String, val number: String, val label: String, val ready: Boolean,
    )

    /**
     * Of the CounterOrder fields, only note is nullable.
     */
    data class CounterOrder(
        val id: String, val number: String, val note: String?,
        val remaining: Double, val total: Double, val createdAt: Long, val version: Long,
        val summary: String, val prepared: Int, val ready: Int,
    )

    data class CashMove(val type: String, val amount: Double, val reason: String?, val at: Long, val by: String?)
    /**
     * In CashSummary, cashSales, refunds and expected can be null, but the other totals cannot, so
     * callers must treat a missing value apart from zero.
     */
    data class CashSummary(
        val openingFloat: Double, val cashSales: Double?, val cashIn: Double, val cashOut: Double,
        val refunds: Double?, val expected: Double?, val salesCount: Int, val moves: List<CashMove>,
    )

    data class Approval(val id: String, val status: String, val by: String?, val note: String?)
    /**
     * In Closing, as in Approval and CashMove, the by field is nullable.
     */
    data class Closing(val id: String, val number: Int, val at: Long, val by: String?, val salesCount: Int, val net: Double, val openSessions: Int)

    /*
     * Groups immutable data classes for coupons, customers and a customer's sales history, with no
     * state or behaviour of their own. CustomerDetail bundles one Customer with its CustomerSale list
     * and settlements stored as unnamed triples.
     */
    // ---------- Modèles ----------

    data class Coupon(
        val id: String,
        val code: String,
        val description: String?,
        val kind: String,
        val value: Double,
        val minAmount: Double,
        val maxUses: Int?,
        val uses: Int,
        val validFrom: String?,
        val validTo: String?,
        val all: Boolean,
        val active: Boolean,
        val version: Long,
    )

    /** Informations d'un coupon : code, remise et description. */
    data class CouponInfo(
        val code: String,
        val discount: Double,
        val description: String?,
    )

    /**
     * Only creditLimit, phone, email, notes and lastVisit may be null; debt, counts, totals and
     * points are always set, and data-class equality compares every field, version included.
     */
    data class Customer(
        val id: String,
        val name: String,
        val phone: String?,
        val email: String?,
        val notes: String?,
        val creditLimit: Double?,
        val debt: Double,
        val salesCount: Int,
        val totalSpent: Double,
        val lastVisit: Long?,
        val points: Int,
        val marketing: Boolean,
        val active: Boolean,
        val version: Long,
    )

    /** Historique d'un client : achats et règlements. */
    data class CustomerDetail(
        val customer: Customer,
        val sales: List<CustomerSale>,
        val settlements: List<Triple<String, Double, Long>>,
    )

    /**
     * paymentStatus is a free String, so the compiler checks no set of allowed values.
     */
    data class CustomerSale(
        val id: String,
        val number: String?,
        val at: Long,
        val total: Double,
        val due: Double,
        val paymentStatus: String,
    )

    /*
     * Defines nested immutable record types under Repo that have no behaviour of their own; as data
     * classes, they compare and copy by their constructor values.
     */
    // Nested data holders for deliveries, draft lines, kitchen items and loyalty rules.
    data class Delivery(val orderId: String, val number: String, val customer: String, val phone: String, val address: String,
                        val landmark: String?, val fee: Double, val driverId: String?, val driver: String?, val status: String,
                        val note: String?, val createdAt: Long, val total: Double, val remaining: Double, val items: Int,
                        val ready: Int, val preparing: Int, val version: Long)

    data class DraftLine(val productId: String, val name: String, val unit: String, val quantity: Double, val unitCost: Double)
    /**
     * Waiter, notes and addedBy are nullable and may be absent, while acked and counter are plain
     * flags.
     */
    data class KitchenItem(val id: String, val orderId: String, val orderNumber: String, val label: String, val waiter: String?,
                           val product: String, val quantity: Double, val notes: String?, val status: String, val sentAt: Long,
                           val addedBy: String?, val station: String, val acked: Boolean, val counter: Boolean)
    /**
     * Nothing here checks ranges, so minRedeem and pointValue keep whatever values are passed in.
     */
    data class LoyaltyRules(val enabled: Boolean, val pointValue: Double, val minRedeem: Int)

    /*
     * Value types nested in a repository built on a database and a session store; they hold data only,
     * with no logic.
     */
    /**
     * Total, paid and remaining are separate stored fields, and nothing here keeps them
     * consistent.
     */
    data class OrderInfo(
        val id: String, val number: String, val tableName: String?, val status: String, val version: Long,
        val total: Double, val paid: Double, val remaining: Double, val waiter: String?,
        val lines: List<OrderLine>,
    )

    /**
     * Each line carries its own paid flag.
     */
    data class OrderLine(
        val id: String, val productId: String?, val name: String, val quantity: Double, val unitPrice: Double,
        val total: Double, val status: String, val notes: String?, val paid: Boolean,
    )

    data class PaymentLine(val id: String, val method: String, val amount: Double, val status: String, val reference: String?)

    /**
     * old may be null, while new may not.
     */
    data class PriceChange(val at: Long, val by: String?, val old: Double?, val new: Double)
    data class PrintJob(val id: String, val type: String, val number: String?, val printer: String?,
        val error: String?, val at: Long)

    /**
     * count is a whole number; amount and quantity are doubles.
     */
    data class Point(val label: String, val count: Int, val amount: Double, val quantity: Double)

    // ---------- Purchases (bons d'achat) ----------
    data class PurchaseLine(val productId: String, val name: String, val unit: String,
                            val quantity: Double, val received: Double, val unitCost: Double)

    /**
     * The total and lineCount fields are stored apart from lines, so nothing here keeps them in
     * step with that list. The last four fields have defaults, so callers may omit them.
     */
    data class PurchaseOrder(
        val id: String, val number: String, val supplier: String,
        val status: String,
        val expectedOn: Long?, val total: Double, val lineCount: Int,
        val lines: List<PurchaseLine>,
        val supplierId: String = "", val version: Long = 0, val notes: String? = null,
        val createdAt: Long? = null
    )

    // ---------- QR ----------
    data class QrItem(val productId: String, val name: String, val quantity: Double, val price: Double)

    // ---------- Promotions ----------
    data class Promotion(
        val id: String, val name: String, val kind: String,
        val value: Double, val scope: String, val categoryName: String?,
        val active: Boolean, val activeNow: Boolean,
        val days: List<Int>, val start: String?, val end: String?,
        val raw: JSONObject,
    )

    /*
     * Holds three read-only value types for the till: a QR order with its lines and optional customer,
     * table and payment details, a sales report for a period with totals and breakdowns, and a recipe
     * line tying an ingredient to a quantity.
     */
    /** Commande QR. */
    data class QrOrder(
        val id: String,
        val mode: String,
        val table: String?,
        val total: Double,
        val items: List<QrItem>,
        val name: String?,
        val phone: String?,
        val guests: Int,
        val startsAt: String?,
        val paidRef: String?,
        val note: String?
    )

    /** Rapport des ventes sur une période. */
    data class Report(
        val from: String, val to: String,
        val salesCount: Int, val gross: Double, val refunded: Double, val net: Double, val average: Double,
        val items: Double, val voidedCount: Int, val voidedTotal: Double,
        val creditGranted: Double, val discounts: Double, val tax: Double, val previousGross: Double,
        val byHour: List<Point>, val byDay: List<Point>, val top: List<Point>, val byCategory: List<Point>,
        val byCashier: List<Point>, val payments: List<Point>
    )

    /** Une ligne de recette : un ingrédient et sa quantité. */
    data class RecipeLine(val ingredientId: String, val name: String, val unit: String, val quantity: Double)

    /*
     * Nested immutable value types for reservations, roles and server sales; SaleInfo bundles one
     * ServerSale with its item lines and payments, and lines defaults to an empty list when omitted.
     */
    /**
     * Phone, table, note and order link may be null; version travels with the other fields on
     * every copy.
     */
    data class Reservation(
        val id: String, val name: String, val phone: String?, val party: Int,
        val at: Long, val duration: Int, val tableId: String?, val tableName: String?,
        val status: String, val note: String?, val orderId: String?, val version: Long,
    )

    data class Role(val code: String, val name: String)

    /**
     * Quantities are Doubles, so refunded may hold fractional amounts.
     */
    data class SaleItemInfo(val id: String, val name: String, val quantity: Double,
        val refunded: Double, val unitPrice: Double, val total: Double)
    data class ServerSale(val id: String, val number: String?, val at: Long, val total: Double,
        val paid: Double, val refunded: Double, val status: String, val paymentStatus: String,
        val cashier: String?, val customer: String?,
        /** Montant en attente d'encaissement. */
        val pending: Double = 0.0)
    data class SaleInfo(val sale: ServerSale, val items: List<SaleItemInfo>,
        /** Paiements (code méthode, montant). */
        val payments: List<Pair<String, Double>>,
        /** Lignes de paiement détaillées. */
        val lines: List<PaymentLine> = emptyList())

    /** One clock‑in entry. */
    data class Shift(val id: String, val name: String, val inAt: Long, val outAt: Long?, val hours: Double, val corrected: Boolean)

    /**
     * Every field a new business signup carries, including the password and PIN, is a plain
     * string; only referralCode may be null.
     */
    data class Signup(
        val businessName: String,
        val businessType: String,
        val phone: String,
        val ownerName: String,
        val username: String,
        val password: String,
        val pin: String,
        val referralCode: String?,
    )

    /** One stock row with its alert level. */
    data class StockItem(
        val productId: String,
        val name: String,
        val category: String?,
        val unit: String,
        val quantity: Double,
        val threshold: Double?,
        val lastCost: Double?,
        val value: Double,
        val level: String,
        val ingredient: Boolean,
    )

    /** One stock movement line. */
    data class StockMove(val type: String, val quantity: Double, val reason: String?, val at: Long, val by: String?)

    /** One stock transfer; [out] marks an outgoing one. */
    data class StockTransfer(
        val at: Long,
        val out: Boolean,
        val other: String,
        val lines: String,
        val reason: String?,
        val by: String?,
    )

    /**
     * orderId, orderNumber, waiter and reservation may be null, but orderVersion, total, paid,
     * items and ready always need values, even without an order.
     */
    data class TableInfo(
        val id: String, val area: String, val name: String, val capacity: Int,
        val status: String, val orderId: String?, val orderNumber: String?, val orderVersion: Long, val total: Double, val paid: Double, val items: Int, val ready: Int, val waiter: String?, val reservation: String?
    )

    data class Supplier(
        val id: String, val name: String, val contact: String?, val phone: String?,
        val email: String?, val notes: String?, val active: Boolean, val version: Long, val openOrders: Int
    )

    /**
     * Only approval may be null.
     */
    data class TeamUser(
        val id: String, val username: String, val name: String, val roleCode: String,
        val roleName: String, val status: String, val self: Boolean, val editable: Boolean, val hasPin: Boolean, val approval: String?
    )

    data class WorkSummary(
        val name: String, val days: Int, val shifts: Int, val hours: Double, val open: Int
    )
}
