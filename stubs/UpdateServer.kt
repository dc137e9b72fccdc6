/*
 * Stand-in for the public update server (stub, not the publisher's server): it serves, on this
 * machine, the update description the tablet reads (versionCode, versionName, sha256, size),
 * computed once at start from the package file it is given, and the package itself under the
 * name the app derives from the description's address. The file is read again at each download,
 * so a file changed after start no longer matches its checksum.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateServer(private val apk: File, versionCode: Long, versionName: String, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val description = org.json.JSONObject()
        .put("versionCode", versionCode).put("versionName", versionName)
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
        .put("size", apk.length()).toString().toByteArray()

    /** The address the app's update setting (caisse.updateUrl) points at. */
    val url get() = "http://127.0.0.1:${server.address.port}/telechargements/application.json"

    init {
        server.createContext("/telechargements/") { ex ->
            val body = when (ex.requestURI.path.substringAfterLast('/')) {
                "application.json" -> description
                "THYRKA-Caisse.apk" -> apk.readBytes()
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
