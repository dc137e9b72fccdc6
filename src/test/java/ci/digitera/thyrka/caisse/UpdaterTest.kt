package ci.digitera.thyrka.caisse

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import ci.digitera.thyrka.caisse.data.Updater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.UpdateServer
import java.io.File
import java.net.URI

/** Self-update against the update-server stand-in that the app's update setting points at. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<CaisseApp>()
    private val apk = File(app.cacheDir, "paquet.apk").apply { writeBytes(ByteArray(70_000) { (it % 251).toByte() }) }
    private fun serve(code: Long, name: String) = UpdateServer(apk, code, name, URI(BuildConfig.UPDATE_URL).port)

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { check(System.currentTimeMillis() < end) { "délai dépassé : ${app.updater.state.value}" }; Thread.sleep(20) }
    }

    @Test fun newerVersionIsDownloadedCheckedAndInstalled() = serve(1606500, "3.5.0").use {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        runBlocking { app.updater.check() }
        val ready = app.updater.state.value as Updater.State.Ready
        assertEquals("3.5.0", ready.version)
        assertTrue(ready.file.readBytes().contentEquals(apk.readBytes()))

        app.updater.install()
        // Robolectric's installer answers each commit at once, with no status in its intent.
        val sent = { shadowOf(app).broadcastIntents.lastOrNull { it.component?.className == UpdateReceiver::class.java.name } }
        waitFor { ShadowLooper.idleMainLooper(); sent() != null }
        assertEquals("3.5.0", sent()!!.getStringExtra("version"))
        UpdateReceiver().onReceive(app, Intent(sent()).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals(Updater.State.UpToDate, app.updater.state.value)
    }

    @Test fun sameVersionIsNotDownloaded() {
        // A damaged package leaves the check failed: only a description read and compared clears it.
        serve(1606500, "3.5.0").use { apk.appendBytes(byteArrayOf(1)); runBlocking { app.updater.check() } }
        assertTrue(app.updater.state.value is Updater.State.Failed)
        serve(1606431, "3.4.0").use { runBlocking { app.updater.check() } }
        assertEquals(Updater.State.UpToDate, app.updater.state.value)
        assertTrue(File(app.filesDir, "maj").listFiles()!!.isEmpty())
    }

    @Test fun refusals() = serve(1606500, "3.5.0").use {
        // Without the install permission, the ready update asks for it.
        runBlocking { app.updater.check() }
        app.updater.install()
        assertEquals(Updater.State.NeedsPermission("3.5.0"), app.updater.state.value)
        // A failed install backs off to the ready update.
        app.updater.onResult(PackageInstaller.STATUS_FAILURE, "refus", null)
        assertTrue(app.updater.state.value is Updater.State.Ready)
        // A package that no longer matches its published checksum is deleted and refused.
        apk.appendBytes(byteArrayOf(1))
        File(app.filesDir, "maj").listFiles()!!.forEach { it.delete() }
        runBlocking { app.updater.check() }
        val failed = app.updater.state.value as Updater.State.Failed
        assertTrue(failed.message.contains("abîmé"))
        assertTrue(File(app.filesDir, "maj").listFiles()!!.isEmpty())
    }
}
