package ci.digitera.thyrka.caisse.data

import java.io.IOException
import java.security.MessageDigest
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Appels HTTP JSON vers la caisse.
 */
class Api(private val store: Store, private val appVersion: String) {
    @Volatile
    private var cached: Pair<String?, OkHttpClient>? = null
    private val json = "application/json; charset=utf-8".toMediaType()

    private fun baseBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)

    /** Client épinglé sur l'empreinte du certificat ; mis en cache par empreinte quand `trust` est absent. */
    fun client(fingerprint: String? = store.fingerprint, trust: PinnedTrust? = null): OkHttpClient {
        val cache = cached
        if (trust == null && cache != null && cache.first == fingerprint) return cache.second
        val client = if (fingerprint == null && trust == null) {
            baseBuilder().build()
        } else {
            val pin = trust ?: PinnedTrust(fingerprint)
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(pin), null) }
            baseBuilder()
                .sslSocketFactory(ssl.socketFactory, pin)
                .hostnameVerifier { _, _ -> true } // le certificat est vérifié par empreinte, pas par nom d'hôte
                .build()
        }
        if (trust == null) cached = fingerprint to client
        return client
    }

    /** Ferme les connexions du client en cache et l'oublie. */
    fun reset() {
        cached?.second?.let {
            it.connectionPool.evictAll()
            it.dispatcher.cancelAll()
        }
        cached = null
    }

    @Throws(IOException::class, ApiException::class)
    fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        base: String? = store.baseUrl,
        client: OkHttpClient = client(),
        timeoutSeconds: Long? = null,
        headers: Map<String, String> = emptyMap(),
    ): String {
        if (base == null) throw IOException("Adresse de la caisse inconnue.")
        val req = Request.Builder().url(base.trimEnd(*charArrayOf()) + path)
            .header("", appVersion)
            .apply {
                // Identité de l'appareil dans les en-têtes.
                store.deviceId?.let { header("X-Oryka-Device", it) }
                store.deviceKey?.let { header("X-Oryka-Device-Key", it) }
                for ((k, v) in headers) header(k, v)
                when (method) {
                    "GET" -> get()
                    "PUT" -> put((body ?: JSONObject()).toString().toRequestBody(json))
                    else -> post((body ?: JSONObject()).toString().toRequestBody(json))
                }
            }
            .build()
        // Délai propre à cet appel : appliqué à une copie du client.
        val callClient = if (timeoutSeconds != null)
            client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        else client
        callClient.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val parsed = runCatching { JSONObject(text) }.getOrNull()
                throw ApiException(
                    resp.code,
                    parsed?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: when (resp.code) {
                            401 -> "Tablette non reconnue ou révoquée."
                            402 -> "Abonnement à renouveler."
                            403 -> "Accès refusé."
                            429 -> "Trop d'essais : patientez une minute."
                            else -> "Erreur du serveur (${resp.code})."
                        },
                    parsed?.optString("code")?.takeIf { it.isNotBlank() },
                )
            }
            return text
        }
    }

    /** Téléchargement authentifié, renvoyé en octets. */
    @Throws(IOException::class, ApiException::class)
    fun bytes(path: String, headers: Map<String, String> = emptyMap()): ByteArray {
        val base = store.baseUrl ?: throw IOException("Adresse de la caisse inconnue.")
        val req = Request.Builder().url(base.trimEnd(*charArrayOf()) + path)
            .header("", appVersion)
            .apply {
                store.deviceId?.let { header("X-Oryka-Device", it) }
                store.deviceKey?.let { header("X-Oryka-Device-Key", it) }
                for ((k, v) in headers) header(k, v)
            }
            .get()
            .build()
        client().newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw ApiException(
                    resp.code,
                    runCatching {
                        JSONObject(resp.body?.string().orEmpty()).optString("error").takeIf { it.isNotBlank() }
                    }.getOrNull() ?: "Erreur du serveur (${resp.code}).",
                )
            }
            return resp.body?.bytes() ?: ByteArray(0)
        }
    }

}

/** Empreinte SHA-256 du certificat, octets séparés par « : ». */
@Throws(CertificateEncodingException::class)
fun fingerprintOf(cert: X509Certificate): String =
    MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        .joinToString(":") { "".format(it) }
