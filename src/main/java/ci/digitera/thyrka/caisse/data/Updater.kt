/*
 * Keeps the app up to date by itself: a periodic or on-demand check reads a release manifest,
 * either from the enrolled server through the repository or from a public JSON file, downloads a
 * newer APK into private storage, checks its SHA-256 and publishes the result as a State on a
 * StateFlow. Checks run one at a time under a mutex, and the newest verified file is kept in a
 * Ready value. The UI then calls installIfCalm or install, which streams the file into a
 * PackageInstaller session. The system's verdict comes back through onResult, which either
 * finishes, asks for confirmation or backs off for 30 minutes.
 */
package ci.digitera.thyrka.caisse.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import ci.digitera.thyrka.caisse.BuildConfig
import ci.digitera.thyrka.caisse.UpdateReceiver
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Self-update for the tablet.
 *
 *  - a background loop checks every 30 min, downloads the APK into the app's
 *    private storage and verifies the published sha256;
 *  - a session install is then started only when it can't interrupt anyone
 *    (see [calm]); on Android 12+ the session asks for no user action.
 * The install permission is requested through [State.NeedsPermission] when
 * it was not granted yet.
 */
class Updater(private val context: Context, private val repo: () -> Repo?) {

    /**
     * The states a screen observes. Ready carries the verified file and, for the public channel
     * only, its version code; the server channel uses 0.
     */
    sealed class State {
        data object UpToDate : State()
        data class Downloading(val version: String, val percent: Int) : State()
        data class Ready(val version: String, val file: File, val code: Long) : State()
        data class Installing(val version: String) : State()
        data class Failed(val version: String?, val message: String) : State()
        data class NeedsPermission(val version: String) : State()
        data class NeedsConfirmation(val version: String, val intent: Intent?) : State()
    }

    private val _state = MutableStateFlow<State>(State.UpToDate)
    val state: StateFlow<State> = _state
    /**
     * SupervisorJob keeps the periodic loop alive when a one-off check or an install coroutine
     * fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes check(), so the periodic loop and checkSoon never download into the same file at
     * once.
     */
    private val lock = Mutex()
    /**
     * Set from outside the class; calm() reads it to tell whether someone may be looking at the
     * screen.
     */
    @Volatile var foreground = false
    /**
     * The most recent verified update. onResult and retry restore it after a failure, so the
     * update stays installable.
     */
    @Volatile private var last: State.Ready? = null
    /**
     * Epoch millis before which installIfCalm does nothing; 0 means there is no back-off.
     */
    @Volatile private var retryAfter = 0L

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Created at construction, so start(), download and the sha256 check can assume the folder
     * exists.
     */
    private val dir = File(context.filesDir, "maj").apply { mkdirs() }
    private val currentVersionCode = BuildConfig.VERSION_CODE.toLong()
    /**
     * semantic keeps the part before the first space, so this is "3.4.0".
     */
    private val currentVersion = semantic(BuildConfig.VERSION_NAME)

    /** Clears stale downloads and starts the periodic check. */
    fun start() {
        // Delete downloads that are not strictly newer than the running version.
        dir.listFiles()?.forEach { f ->
            val keep = f.nameWithoutExtension.substringAfterLast('-')
                .let { id ->
                    if (id.startsWith("v")) newer(id.drop(1), currentVersion)
                    else (id.toLongOrNull() ?: 0L) > currentVersionCode
                }
            // Worked cases: "THYRKA-Caisse-v3.5.0.apk" gives "v3.5.0", and since 3.5.0 is newer
            // than 3.4.0 it is kept. "THYRKA-Caisse-1606431.apk" is not above currentVersionCode and
            // is deleted. A leftover "…-1606500.apk.part" gives "1606500.apk", which is not a
            // number, so it counts as 0 and is deleted.
            if (!keep) f.delete()
        }
        scope.launch {
            while (true) {
                // runCatching swallows network, parse and download exceptions, so one failed check
                // never ends the loop.
                runCatching { check() }
                delay(30 * 60 * 1000L)
            }
        }
    }

    /** Checks for an update right away. */
    fun checkSoon() {
        scope.launch { runCatching { check() } }
    }

    /**
     * Channel selection:
     *  - enrolled: ask the server for this tablet's release and download the
     *    APK through the server's client;
     *  - not enrolled: the public auto-update manifest.
     */
    private val PUBLIC_MANIFEST = BuildConfig.UPDATE_URL

    suspend fun check() {
        lock.withLock {
            // A running or pending install is not disturbed by a new download or state change.
            when (_state.value) {
                // An install is already in flight.
                is State.Installing, is State.NeedsConfirmation -> return@withLock
                else -> Unit
            }
            val r = repo()
            // A null repository, or one that is not enrolled, falls back to the public manifest.
            try {
                if (r != null && r.enrolled) checkServer(r) else checkPublic()
            } catch (e: Exception) {
                // A transfer cut short fails visibly instead of staying at its last percent.
                (_state.value as? State.Downloading)?.let {
                    _state.value = State.Failed(it.version,
                        e.message ?: "Téléchargement interrompu : nouvel essai automatique plus tard.")
                }
                throw e
            }
        }
    }

    private suspend fun checkServer(r: Repo) {
            val manifest = withContext(Dispatchers.IO) { r.tabletRelease() }
            val version = manifest?.optString("version").orEmpty()
            if (manifest == null || version.isBlank() || !newer(version, currentVersion)) {
                // A Failed state is left in place, so the message stays visible until a later
                // success replaces it.
                if (_state.value !is State.Failed) _state.value = State.UpToDate
                return
            }
            val sha256 = manifest.optString("sha256").lowercase()
            val target = File(dir, "THYRKA-Caisse-v$version.apk")
            // A file already on disk whose hash matches is reused without downloading it again.
            // With no published hash the file is always fetched again.
            if (!(target.exists() && sha256.isNotEmpty() && sha256(target) == sha256)) {
                // The pair's first item is passed as the download URL and its second as the OkHttp
                // client. A null result ends the check silently.
                val dl = r.serverDownload(
                    manifest.optString("url").ifBlank { "/api/v1/updates/tablet/file" }
                ) ?: return // no download access
                download(dl.first, target, version,
                    manifest.optLong("size", 0), dl.second)
                // Both hashes are lowercase hex, so the comparison ignores the manifest's letter
                // case. A manifest without sha256 never reaches Ready.
                if (sha256.isEmpty() || sha256(target) != sha256) {
                    target.delete()
                    _state.value = State.Failed(version, "Fichier de mise à jour abîmé : nouvel essai automatique plus tard.")
                    return
                }
            }
            // The code is 0 because the server manifest is compared by version name, not by code.
            val ready = State.Ready(version, target, 0L)
            last = ready
            // An install started while this check ran keeps its state, so it is not started twice.
            if (_state.value !is State.Installing) _state.value = ready
    }

    private suspend fun checkPublic() {
            val manifest = withContext(Dispatchers.IO) {
                http.newCall(Request.Builder().url(PUBLIC_MANIFEST)
                    .header("Cache-Control", "no-cache").build())
                    .execute().use { resp ->
                        if (!resp.isSuccessful) return@use null
                        // An empty body parses as an empty object, so versionCode becomes 0 and
                        // the next check reports UpToDate.
                        JSONObject(resp.body?.string() ?: "{}")
                    }
            } ?: return
            val code = manifest.optLong("versionCode", 0L)
            // If versionName is missing, the code is shown as the name, e.g. "1606500".
            val name = manifest.optString("versionName", code.toString())
            // The public channel compares integer version codes, not semantic versions.
            if (code <= currentVersionCode) {
                _state.value = State.UpToDate
                return
            }
            val sha256 = manifest.optString("sha256").lowercase()
            val target = File(dir, "THYRKA-Caisse-$code.apk")
            if (!(target.exists() && sha256.isNotEmpty() && sha256(target) == sha256)) {
                val url = manifest.optString("url").ifBlank {
                    // Without a URL, the APK is looked for next to the manifest, in the same
                    // directory.
                    PUBLIC_MANIFEST.substringBeforeLast('/') + "/THYRKA-Caisse.apk"
                }
                download(url, target, name, manifest.optLong("size", 0), http)
                if (sha256.isEmpty() || sha256(target) != sha256) {
                    target.delete()
                    _state.value = State.Failed(name, "Fichier de mise à jour abîmé : nouvel essai automatique plus tard.")
                    return
                }
            }
            val ready = State.Ready(name, target, code)
            last = ready
            // An install started while this check ran keeps its state, so it is not started twice.
            if (_state.value !is State.Installing) _state.value = ready
    }

    /** @return true when [target] now holds the complete file. */
    private suspend fun download(
        url: String, target: File, version: String, expectedSize: Long, client: OkHttpClient,
    ): Boolean = withContext(Dispatchers.IO) {
            // Data goes to a ".part" file first, so a broken transfer never leaves a half-written
            // APK under the final name. start() later removes such leftovers.
            val tmp = File(target.path + ".part")
            var total = expectedSize
            // newBuilder shares the caller's connection pool. The 10-minute call timeout bounds
            // the whole transfer, while the read timeout only bounds each gap between reads.
            client.newBuilder().readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.MINUTES).build()
                .newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("Téléchargement impossible (${resp.code}).")
                    val body = resp.body ?: throw IllegalStateException("Téléchargement vide.")
                    // A positive Content-Length overrides the size from the manifest. With
                    // neither, total stays 0 and no progress is published.
                    if (body.contentLength() > 0) total = body.contentLength()
                    body.byteStream().use { input ->
                        tmp.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L; var n: Int
                            while (input.read(buf).also { n = it } >= 0) {
                                out.write(buf, 0, n); done += n
                                // Example: 32 MiB done out of 64 MiB gives 50. coerceIn keeps a
                                // wrong size from showing more than 100.
                                if (total > 0 && _state.value !is State.Installing) _state.value = State.Downloading(version, (done * 100 / total).toInt().coerceIn(0, 100))
                            }
                        }
                    }
            }
            // The old target is deleted first so renameTo can put the finished file in its place.
            // The rename result is the function's return value.
            target.delete()
            tmp.renameTo(target)
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i -> val buf = ByteArray(64 * 1024); var n: Int; while (i.read(buf).also { n = it } >= 0) md.update(buf, 0, n) }
        // Each byte is formatted as two lowercase hex digits, which matches the lowercased
        // manifest value.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Reports whether the user allowed this app to request package installs. install() turns a
     * false into NeedsPermission.
     */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * These members are shared by every instance. lastActivity starts at class load, so a fresh
     * process counts as just active.
     */
    companion object {
        /** Epoch millis of the last user activity. */
        @Volatile var lastActivity: Long = System.currentTimeMillis()
        /** Idle time after which a silent install may start in the foreground. */
        const val QUIET_MS = 5 * 60 * 1000L

        fun semantic(name: String?): String =
            (name ?: "0.0.0").substringBefore(' ').trim()

        fun newer(candidate: String, current: String): Boolean {
            // Parts that are not numbers count as 0, e.g. "3.5.0-rc" becomes 3, 5, 0.
            fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
            val (a, b) = parts(candidate) to parts(current)
            // The shorter list is padded with zeros: "3.4" against "3.4.0" is equal and returns
            // false, while "3.10" against "3.9" returns true because 10 > 9.
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }
    }

    /**
     * Installs the ready update once [calm] allows it and any back-off has
     * expired.
     */
    fun installIfCalm(busySelling: Boolean) {
        // Only a Ready state is installed, so Failed, Installing or NeedsPermission states are
        // left alone here.
        if (_state.value is State.Ready
            && System.currentTimeMillis() >= retryAfter && calm(busySelling)
        ) install()
    }

    /**
     * Silent install is only wished when it cannot interrupt anyone: no open
     * checkout, and the app is in the background, or it is before 06:00, or
     * the device has been idle for [QUIET_MS].
     */
    fun calm(busySelling: Boolean): Boolean {
        if (busySelling) return false
        // Uses the device's local clock and time zone.
        val hour = java.util.Calendar.getInstance()[java.util.Calendar.HOUR_OF_DAY]
        // Example: in the foreground at 14:00 with the last touch 2 minutes ago this returns
        // false. After 6 idle minutes, or at 05:30, it returns true.
        if (foreground && hour >= 6 &&
            System.currentTimeMillis() - lastActivity < QUIET_MS) return false
        return true
    }

    /**
     * Commits the ready APK through a PackageInstaller session; the system
     * reports the result to [UpdateReceiver].
     */
    fun install() {
        val ready = last ?: return
        // install() is also reachable through retry, which skips both calm() and the back-off, so
        // this check alone prevents a second session.
        if (_state.value is State.Installing) return // no stacked session
        if (!canInstall()) {
            _state.value = State.NeedsPermission(ready.version)
            return
        }
        // Set before launching, so repeated calls return early while the session is still being
        // written.
        _state.value = State.Installing(ready.version)
        scope.launch {
            val installer = context.packageManager.packageInstaller
            var sid = -1
            try {
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(context.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    // From API 31 the system may skip the confirmation dialog. Otherwise it
                    // answers STATUS_PENDING_USER_ACTION, which onResult turns into
                    // NeedsConfirmation.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                sid = installer.createSession(params)
                installer.openSession(sid).use { session ->
                    session.openWrite("base.apk", 0, ready.file.length()).use { out ->
                        ready.file.inputStream().use { it.copyTo(out, 64 * 1024) }
                        // fsync makes sure the copied bytes are persisted before commit.
                        session.fsync(out)
                    }
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    // Using the session id as the request code gives each session its own
                    // PendingIntent, so FLAG_UPDATE_CURRENT does not merge them.
                    val pi = PendingIntent.getBroadcast(context, sid,
                        Intent(context, UpdateReceiver::class.java).putExtra("version", ready.version), flags)
                    session.commit(pi.intentSender)
                }
                return@launch // finished: the system result decides what happens next
            } catch (e: Exception) {
                // A session left half written is dropped, so it holds no storage.
                if (sid >= 0) runCatching { installer.abandonSession(sid) }
                // Back off instead of retrying a failing install every tick.
                retryAfter = System.currentTimeMillis() + 30 * 60 * 1000L
                _state.value = State.Failed(ready.version, e.message ?: "Installation impossible.")
                // The failure stays visible for a minute, then the Ready update comes back for a
                // later calm moment.
                delay(60 * 1000L)
                _state.value = ready
            }
        }
    }

    /**
     * System result of the install session: success, a confirmation the user
     * must give, or a failure (back off and fall back to the ready update).
     */
    fun onResult(status: Int, message: String?, confirm: Intent?) {
        // Empty if no update was ever readied in this process.
        val version = last?.version.orEmpty()
        _state.value = when (status) {
            PackageInstaller.STATUS_SUCCESS -> State.UpToDate
            // The intent is the system's confirmation screen, which the UI must start to let the
            // user approve the install.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> State.NeedsConfirmation(version, confirm)
            else -> {
                retryAfter = System.currentTimeMillis() + 30 * 60 * 1000L
                // Goes back to the last Ready update when there is one, so installIfCalm can retry
                // after the back-off.
                last ?: State.Failed(version, message ?: "Installation interrompue.")
            }
        }
    }

    /** Retry from a Failed/NeedsPermission screen. */
    fun retry() {
        val ready = last ?: return
        // Ready is restored first because install() does nothing while the state is Installing.
        _state.value = ready
        install()
    }
}
