/*
 * Runs print-job and team-management requests on the IO dispatcher, sending most of them through
 * manage and parsing the JSON text it returns. Fetching ESC/POS bytes needs onlineToken and fails
 * early when it is null. After each user change a snapshot refresh follows, and any failure of
 * that refresh is ignored.
 */
package ci.digitera.thyrka.caisse.data

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Repo(val api: Api, private val scope: CoroutineScope) {
    /**
     * Volatile so a token written on one thread is seen by reads on IO threads; only Repo can set
     * it.
     */
    @Volatile
    var onlineToken: String? = null
        private set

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

}
