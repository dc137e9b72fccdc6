/*
 * Trades a one-time code for device credentials on the IO dispatcher and refuses codes whose
 * deviceType is not android_pos. It then saves the returned identity in store, resets api and
 * loads a fresh snapshot.
 */
package ci.digitera.thyrka.caisse.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Enrolls this tablet with a one-time code. When a certificate fingerprint is given the request goes through a
 * client pinned to it, otherwise through the standard client. The returned device credentials are stored and a
 * snapshot is loaded.
 */
suspend fun Repo.enroll(fingerprint: String?, code: String, baseUrl: String) {
    withContext(Dispatchers.IO) {
        // Pinned client when a fingerprint is known, standard client otherwise.
        val client: OkHttpClient = fingerprint?.let { api.client(it, PinnedTrust(it)) } ?: api.client(null)
        // The code is trimmed and uppercased first, so " ab12 " is sent as "AB12".
        val body = JSONObject(api.call(
            "POST", "/api/v1/devices/enroll",
            JSONObject().put("code", code.trim().uppercase()).put("appVersion", appVersionName()), baseUrl, client,
        ))
        // This check comes before every store write, so a code for another device type throws
        // without storing anything.
        if (body.optString("deviceType") != "android_pos")
            throw IOException("Ce code est prévu pour un autre appareil : choisissez « Tablette de caisse » en créant le code.")
        store.baseUrl = baseUrl.trimEnd('/')
        store.fingerprint = fingerprint
        // getString throws when deviceId, deviceKey or establishmentId is missing, while optString
        // leaves absent names empty.
        store.deviceId = body.getString("deviceId")
        store.deviceKey = body.getString("deviceKey")
        store.deviceName = body.optString("name")
        store.establishmentId = body.getString("establishmentId")
        store.establishmentName = body.optString("establishmentName")
        api.reset(); _revoked.value = false
        refreshSnapshot()
    }
}
