package ci.digitera.thyrka.caisse.data

import android.content.Context
import java.io.IOException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Référentiel côté caisse : base locale, serveur de la caisse et état partagé
 * (instantané, synchro, droits).
 */
class Repo(private val context: Context, appVersion: String) {
    @Volatile
    private var onlineToken: String? = null
    val store = Store(context)
    private val db = LocalDb(context)
    private val api = Api(store, appVersion)
    val guard = LicenseGuard(store)
    private val syncLock = Mutex()
    private val scope = CoroutineScope(Dispatchers.IO)

    private val _snapshot = MutableStateFlow(loadSnapshot())
    val snapshot: StateFlow<Snapshot?> = _snapshot

    private val _sync = MutableStateFlow(
        SyncState(lastSyncAt = store.lastSyncAt)
    )
    val sync: StateFlow<SyncState> = _sync

    private val _rights = MutableStateFlow(guard.evaluate(_snapshot.value))
    /** Droits évalués par la licence sur le dernier instantané. */
    val rights: StateFlow<Rights> = _rights

    private val _revoked = MutableStateFlow(false)
    val revoked: StateFlow<Boolean> = _revoked

    val enrolled: Boolean get() = store.deviceId != null && store.deviceKey != null && store.baseUrl != null

    private fun loadSnapshot(): Snapshot? = try {
        db.loadSnapshot()?.let { (raw, receivedAt) -> Snapshot.parse(raw, receivedAt) }
    } catch (_: Throwable) { null }

    fun refreshCounters() {
        _sync.value = _sync.value.copy(
            pendingCount = db.countByStatus("pending"),
            keptCount = db.countByStatus("kept"),
            oldestPendingAt = db.oldestPendingAt(),
            lastSyncAt = store.lastSyncAt,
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
            .put("enrollmentPublicKey", Pin.enrollmentKeyBase64(store))
            .put("appVersion", appVersionName())
            .put("machineName", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            .put("platform", "android")
            .put("platformVersion", android.os.Build.VERSION.RELEASE)
            .put("deviceModel", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            .put("machineFingerprint", platform)
        val json = JSONObject(api.call("POST", "/api/v1/devices/enroll", body, base = baseUrl,
            machineHeaders = platform))
        store.deviceId = json.getString("deviceId")
        store.setPlainDeviceKey(json.getString("deviceKey"))
        store.baseUrl = baseUrl.trimEnd()
        json.optString("establishmentName").takeIf { it.isNotEmpty() }?.let { store.clientTitle = it }
        // Licence signée renvoyée par la caisse
        store.setLicenseToken(json.optString("licenseToken").takeIf { it.isNotEmpty() })
        // Adresse du compte central de ce commerce
        store.centralAccountUrl =
            (json.optString("accountUrl").takeIf { it.isNotEmpty() } ?: CENTRAL_ACCOUNT_URL).trimEnd('/')
        // Autorise le certificat présenté par la caisse (TOFU)
        if (!fingerprint.isNullOrEmpty()) {
            store.trustedCertPin = fingerprint
            store.trustedCertUrl = baseUrl.trimEnd()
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
                base = central, client = plain, extraHeaders = mapOf("" to signupToken!!)))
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
        val base = url!!.trimEnd(*charArrayOf())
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
            base = base, client = plain, extraHeaders = adminHeaders))
        val localCode = enrollment.getString("code")

        // 6. Active l'essai gratuit sur la caisse + lance une synchro
        progress("Activation de l'essai gratuit de 30 jours…")
        runCatching {
            api.call("POST", "/api/v1/sync/activate", JSONObject()
                .put("centralUrl", central)
                .put("code", JSONObject.NULL)
                .put("contactName", f.ownerName)
                .put("phone", f.phone),
                base = base, client = plain, extraHeaders = adminHeaders)
            api.call("POST", "/api/v1/sync/run", base = base, client = plain,
                extraHeaders = adminHeaders)
        } // best-effort : un échec ici n'arrête pas la création

        // 7. La tablette s'enrôle auprès de sa caisse
        enroll(base, localCode, null)

        // 8. Marque terminé côté central (best-effort)
        runCatching {
            api.call("POST", "/api/v1/public/caisses-en-ligne/$signupId/termine",
                base = central, client = plain, extraHeaders = mapOf("" to signupToken!!))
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

    private fun appVersionName(): String =
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "1.0.0"
}
