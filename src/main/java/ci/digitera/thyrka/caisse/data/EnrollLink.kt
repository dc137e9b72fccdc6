/*
 * Parses an enrollment URI into a code, host, port and certificate fingerprint, and builds an
 * HTTPS base URL from the host and port.
 */
package ci.digitera.thyrka.caisse.data

import android.net.Uri

/**
 * Lien d'enrôlement Thyrka : `oryka://enroll?c=<code>&h=<domaine>&p=<port>&fp=<empreinte-cert>`.
 */
data class EnrollLink(val code: String?, val host: String?, val port: Int?, val fingerprint: String?) {

    /**
     * Null when the host is missing; the port is appended only when it is set and not 443.
     */
    val baseUrl: String? get() = host?.let { "https://$it${if (port != null && port != 443) ":$port" else ""}" }

    companion object {
        fun parse(text: String): EnrollLink? {
            val uri = runCatching { Uri.parse(text.trim()) }.getOrNull() ?: return null
            // Any other scheme or host yields null; missing parameters become null fields, and a
            // non-numeric port also becomes null.
            return if (uri.scheme == "oryka" && uri.host == "enroll")
                EnrollLink(
                    code = uri.getQueryParameter("c"),
                    host = uri.getQueryParameter("h"),
                    port = uri.getQueryParameter("p")?.toIntOrNull(),
                    fingerprint = uri.getQueryParameter("fp")?.ifBlank { null },
                )
            else null
        }
    }
}
