package ci.digitera.thyrka.caisse.data

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Vérifie le certificat du serveur par son empreinte. Sans empreinte attendue,
 * le premier certificat présenté est accepté et son empreinte notée dans [seen] ;
 * sinon le certificat présenté doit avoir l'empreinte attendue.
 */
class PinnedTrust(private val expected: String?) : X509TrustManager {
    @Volatile var seen: String? = null
        private set

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val cert = chain?.firstOrNull() ?: throw CertificateException("Certificat absent")
        val fp = fingerprintOf(cert)
        seen = fp
        if (expected != null && !fp.equals(expected, ignoreCase = true)) {
            throw CertificateException("Ce n'est pas la caisse enregistrée : l'empreinte du certificat ne correspond pas.")
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("Non utilisé")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
