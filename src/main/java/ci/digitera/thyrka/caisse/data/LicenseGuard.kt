package ci.digitera.thyrka.caisse.data

import android.os.SystemClock
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Anti-triche horaire :
 *  - l'heure courante = max(horloge système, filigrane, écoulé du monotonic clock) :
 *    revenir en arrière n'efface jamais le retard déjà accumulé ;
 *  - l'heure serveur remonte le filigrane ;
 *  - les avertissements ne sont évalués que si licence et blocage permettent de vendre
 *    (on ne "punit" pas une tablette déjà bloquée).
 */
class LicenseGuard(private val store: Store) {

    /** Heure de référence (epoch ms), jamais décroissante. */
    @Synchronized
    fun now(): Long {
        val wall = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        var high = store.highWater
        val lastElapsed = store.lastElapsed
        val advanced = if (lastElapsed in 1..elapsed) {
            maxOf(high, store.lastWall + (elapsed - store.lastElapsed))
        } else high // premier appel ou redémarrage : pas de delta certain
        high = maxOf(wall, advanced)
        store.highWater = high
        store.lastElapsed = elapsed
        store.lastWall = high
        return high
    }

    /** Recul d'horloge détecté (information discrète : s'affiche avec les autres avertissements). */
    fun clockMovedBack(): Boolean = System.currentTimeMillis() < store.highWater - tolerance

    /** Heure serveur de confiance pour remonter le filigrane. */
    @Synchronized
    fun serverTime(ms: Long) {
        if (ms > store.highWater) store.highWater = ms
    }

    /** Évalue la situation (les modes hors-ligne/blocage sont absolus : aucun avertissement). */
    fun evaluate(snapshot: Snapshot?): Rights {
        val now = now()
        if (snapshot == null)
            return Rights(false, "Première synchronisation nécessaire : connectez la tablette à Internet.", "offline")

        val lic = snapshot.license
        if (lic.state == "suspended")
            return Rights(false, lic.message.ifBlank { "Ce compte est suspendu. Contactez Solvane." }, "suspended")

        val graceUntil = verifiedGraceUntil(lic) ?: lic.graceUntil
        if (graceUntil in 1..<now)
            return Rights(false,
                "Abonnement terminé le ${Dates.local(lic.validUntil, "dd/MM/yyyy")}. " +
                    "Les ventes sont bloquées : contactez Solvane pour renouveler.", "license",
                graceUntil = graceUntil, effectiveNow = now)
        if (!lic.canOperate)
            return Rights(false, lic.message, "license", graceUntil = graceUntil, effectiveNow = now)

        val maxOfflineMs = snapshot.maxOfflineHours * 3_600_000L
        val sinceSync = now - maxOf(store.lastSyncAt, snapshot.receivedAt)
        if (sinceSync > maxOfflineMs)
            return Rights(false,
                "Plus de ${snapshot.maxOfflineHours} h sans connexion : connectez la tablette à Internet " +
                    "pour envoyer les ventes et continuer.", "offline", graceUntil = graceUntil, effectiveNow = now)

        // Tout va bien : avertissements d'information.
        val warnings = mutableListOf<String>()
        if (clockMovedBack())
            warnings += "L'heure de la tablette est en retard : corrigez la date et l'heure (Paramètres Android)."
        if (now > lic.validUntil && lic.validUntil > 0)
            warnings += "Abonnement échu le ${Dates.local(lic.validUntil, "dd/MM/yyyy")} : " +
                "période de grâce jusqu'au ${Dates.local(graceUntil, "dd/MM/yyyy")}."
        else if (lic.validUntil > 0 && lic.validUntil - now < 7 * 86_400_000L)
            warnings += "Abonnement jusqu'au ${Dates.local(lic.validUntil, "dd/MM/yyyy")} : pensez à le renouveler."
        val hoursLeft = (maxOfflineMs - sinceSync) / 3_600_000L
        if (hoursLeft < 12)
            warnings += "Encore $hoursLeft h de vente sans connexion : connectez la tablette."
        val warning = warnings.joinToString("\n").ifBlank { null }
        return Rights(true, warning, warning = warnings.isNotEmpty(), graceUntil = graceUntil, effectiveNow = now)
    }

    /**
     * Période de grâce lue dans la licence signée (clé publique mémorisée dans le
     * store, sinon apprise de la licence) : sans la clé privée, aucune grâce ne
     * peut être accordée. null = pas de licence vérifiable -> repli sur la valeur en clair.
     */
    private fun verifiedGraceUntil(lic: LicenseInfo): Long? {
        val signed = lic.signed ?: return null
        val publicKey = store.licenseKey ?: lic.publicKey?.also { store.licenseKey = it } ?: return null
        return runCatching {
            val json = JSONObject(signed)
            val payloadB64 = json.anyString("payload") ?: return null
            val sigB64 = json.anyString("signature") ?: return null
            val payloadBytes = Base64.decode(payloadB64, Base64.DEFAULT)
            val sigBytes = Base64.decode(sigB64, Base64.DEFAULT)
            if (!verify(publicKey, payloadBytes, sigBytes)) return null
            val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
            val until = Dates.parse(payload.anyString("validUntil")) ?: return null
            until + payload.anyInt("graceDays") * 86_400_000L
        }.getOrNull()
    }

    /** Vérifie une licence signée ECDSA P-256 (format DER ou P1363 r||s brut). */
    private fun verify(publicKeyB64: String, data: ByteArray, signature: ByteArray): Boolean {
        val public = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKeyB64.trim(), Base64.DEFAULT)))
        val der = if (signature.size == 64) p1363ToDer(signature) else signature
        return Signature.getInstance("SHA256withECDSA").run {
            initVerify(public)
            update(data)
            verify(der)
        }
    }

    private val tolerance = 10 * 60_000L

    private fun p1363ToDer(sig: ByteArray): ByteArray {
        fun encodeInteger(bytes: ByteArray): ByteArray {
            val value = BigInteger(1, bytes).toByteArray()
            return byteArrayOf(2, value.size.toByte()) + value
        }
        val content = encodeInteger(sig.copyOfRange(0, 32)) + encodeInteger(sig.copyOfRange(32, 64))
        return byteArrayOf(0x30, content.size.toByte()) + content
    }

    private fun JSONObject.anyString(name: String): String? {
        val key = keys().asSequence().firstOrNull { it.equals(name, true) } ?: return null
        return if (isNull(key)) null else optString(key)
    }
    private fun JSONObject.anyInt(name: String): Int {
        val key = keys().asSequence().firstOrNull { it.equals(name, true) } ?: return 0
        return optInt(key, 0)
    }
}
