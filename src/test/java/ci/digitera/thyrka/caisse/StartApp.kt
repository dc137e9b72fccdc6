package ci.digitera.thyrka.caisse

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UpdateServer
import java.io.File
import java.net.URI

/**
 * The README's start command: MainActivity on Robolectric, with the update-server stand-in
 * offering the package given by -Dcaisse.package (the built resources by default) as 3.5.0;
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val apk = File(System.getProperty("caisse.package") ?: "target/resources.ap_")
        UpdateServer(apk, 1606500, "3.5.0", URI(BuildConfig.UPDATE_URL).port).use {
            ApplicationProvider.getApplicationContext<CaisseApp>().updater.checkSoon()
            rule.waitUntil(20_000) { rule.onRoot().printToString().contains("3.5.0") }
            println(rule.onRoot().printToString())
        }
    }
}
