package ci.digitera.thyrka.caisse.data

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class Store(context: Context) {
    private val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)

    private fun read(k: String): String? = prefs.getString(k, null)
    private fun put(k: String, v: String?) = prefs.edit { if (v == null) remove(k) else putString(k, v) }

    var baseUrl: String? get() = read("baseUrl"); set(v) = put("baseUrl", v)
    var fingerprint: String? get() = read("fingerprint"); set(v) = put("fingerprint", v)
    var deviceId: String? get() = read("deviceId"); set(v) = put("deviceId", v)
    var deviceKey: String?
        get() = Vault.open(read("deviceKey"))
        set(v) = put("deviceKey", v?.let(Vault::seal))
    var deviceName: String? get() = read("deviceName"); set(v) = put("deviceName", v)
    var establishmentId: String? get() = read("establishmentId"); set(v) = put("establishmentId", v)
    var establishmentName: String? get() = read("establishmentName"); set(v) = put("establishmentName", v)
    var printerAddress: String? get() = read("printer"); set(v) = put("printer", v)
    var printerName: String? get() = read("printerName"); set(v) = put("printerName", v)
    var paperWidth: Int
        get() = prefs.getInt("paper", 58)
        set(v) = prefs.edit { putInt("paper", v) }

    var autoPrint: Boolean
        get() = prefs.getBoolean("autoPrint", true)
        set(v) = prefs.edit { putBoolean("autoPrint", v) }

    var kitchenStation: String
        get() = prefs.getString("kitchenStation", "kitchen") ?: "kitchen"
        set(v) = prefs.edit { putString("kitchenStation", v) }

    var kitchenAutoPrint: Boolean
        get() = prefs.getBoolean("kitchenAutoPrint", false)
        set(v) = prefs.edit { putBoolean("kitchenAutoPrint", v) }

    /** Numéro de ticket séquentiel local. */
    fun nextTicketNumber(): Long = synchronized(this) {
        val n = prefs.getLong("ticket", 0L) + 1L
        prefs.edit(commit = true) { putLong("ticket", n) }
        n
    }

    var highWater: Long
        get() = prefs.getLong("", 0L)
        set(v) = prefs.edit { putLong("", v) }

    var lastElapsed: Long
        get() = prefs.getLong("hwElapsed", 0L)
        set(v) = prefs.edit { putLong("hwElapsed", v) }

    var lastWall: Long
        get() = prefs.getLong("hwWall", 0L)
        set(v) = prefs.edit { putLong("hwWall", v) }

    var lastSyncAt: Long
        get() = prefs.getLong("lastSync", 0L)
        set(v) = prefs.edit { putLong("lastSync", v) }

    var licenseKey: String? get() = read("licenseKey"); set(v) = put("licenseKey", v)

    var signupId: String? get() = read("signupId"); set(v) = put("signupId", v)
    var signupToken: String?
        get() = Vault.open(read("signupToken"))
        set(v) = put("signupToken", v?.let(Vault::seal))
    var signupUrl: String? get() = read("signupUrl"); set(v) = put("signupUrl", v)
    var signupCode: String?
        get() = Vault.open(read("signupCode"))
        set(v) = put("signupCode", v?.let(Vault::seal))

    fun clearSignup() = prefs.edit {
        remove("signupId")
        remove("signupToken")
        remove("signupUrl")
        remove("signupCode")
    }

    fun clearEnrollment() = prefs.edit { clear() }

    // --- PIN local ----------------------------------------------------------

    fun rememberPin(userId: String, pin: String, pinVersion: String) {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val hash = pbkdf2(pin, salt)
        // format : 1:sel:empreinte:version
        val stored = "1:${encodeBase64(salt)}:${encodeBase64(hash)}:$pinVersion"
        put("pin.$userId", Vault.seal(stored))
        resetFailures(userId)
    }

    fun forgetPin(userId: String) = put("pin.$userId", null)

    /** true/false si un PIN est connu pour cette version, null si on ne peut pas trancher. */
    fun checkPin(userId: String, pin: String, pinVersion: String): Boolean? {
        val opened = Vault.open(read("pin.$userId")) ?: return null
        val parts = opened.split(*charArrayOf())
        if (parts.size != 4 || parts[3] != pinVersion) return null
        val expected = Base64.decode(parts[2], Base64.NO_WRAP)
        val salt = Base64.decode(parts[1], Base64.NO_WRAP)
        return MessageDigest.isEqual(expected, pbkdf2(pin, salt))
    }

    fun lockedUntil(userId: String): Long = prefs.getLong("lock.$userId", 0L)

    fun failure(userId: String): Int {
        val n = prefs.getInt("fail.$userId", 0) + 1
        prefs.edit {
            putInt("fail.$userId", n)
            if (n >= 5) {
                // escalade : 5, 10, 20, 40, 80, 160 minutes
                val minutes = 5L * (1L shl minOf(n - 5, 5))
                putLong("lock.$userId", System.currentTimeMillis() + minutes * 60_000L)
            }
        }
        return n
    }

    fun resetFailures(userId: String) = prefs.edit { remove("fail.$userId"); remove("lock.$userId") }

    private fun pbkdf2(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        return SecretKeyFactory.getInstance("").generateSecret(spec).encoded
    }

    private fun encodeBase64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
}
