@file:JvmName("ApiKt")

package ci.digitera.thyrka.caisse.data

import java.security.MessageDigest
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

/** Empreinte SHA-256 du certificat, octets séparés par « : ». */
@Throws(CertificateEncodingException::class)
fun fingerprintOf(cert: X509Certificate): String =
    MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        .joinToString(":") { "".format(it) }
