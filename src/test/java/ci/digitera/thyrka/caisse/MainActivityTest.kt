/*
 * UI tests that start MainActivity on Robolectric and check what single screens write to the local
 * database. The rule's own activity shows the enrolment screen first. Tests that need a logged-in
 * cashier build a CaisseVm on the running app, set its user through the private setUser, then swap
 * the activity content for one screen with setContent. They assert on stored state read through a
 * fresh LocalDb, not on the view model.
 */
package ci.digitera.thyrka.caisse

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ci.digitera.thyrka.caisse.data.LocalDb
import ci.digitera.thyrka.caisse.data.Staff
import ci.digitera.thyrka.caisse.ui.CaisseVm
import ci.digitera.thyrka.caisse.ui.ClosePanel
import ci.digitera.thyrka.caisse.ui.OpenSessionScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as CaisseApp
    private val cashier = Staff("u1", "ana", "Ana", emptyList(), emptySet(), "1")

    /** PIN login can't pass here (Store.pbkdf2's blanked algorithm): the cashier is set as a login sets it. */
    private fun loggedIn() = CaisseVm(app).also {
        // Reflection reaches the private setUser(Staff), and isAccessible allows the call from
        // here; renaming it or changing its parameter type makes this fail at run time.
        CaisseVm::class.java.getDeclaredMethod("setUser", Staff::class.java).apply { isAccessible = true }.invoke(it, cashier)
    }

    @Test fun firstScreenAsksForEnrolment() {
        rule.onNodeWithText("Enrôler cette tablette").assertExists()
    }

    @Test fun openingRecordsTheFloat() {
        val vm = loggedIn()
        // setContent must run on the UI thread; it replaces the enrolment screen so only
        // OpenSessionScreen is on screen.
        rule.runOnUiThread { rule.activity.setContent { OpenSessionScreen(vm) } }
        // The input carries a group space, and the assertion below shows it is stored as 10 000.0.
        rule.onNodeWithText("Fond de caisse").performTextInput("10 000")
        rule.onNodeWithText("Ouvrir").performClick()
        assertEquals(10_000.0, LocalDb(app).openSession()!!.openingFloat, 0.0)
    }

    @Test fun closingWhileTheOpeningIsUnsentIsRefused() {
        // The session is opened before the panel is shown, so the panel finds an open session
        // whose opening has not been sent.
        val session = app.repo.openSession(cashier, 5000.0)
        val vm = loggedIn()
        rule.runOnUiThread { rule.activity.setContent { ClosePanel(vm) {} } }
        rule.onNodeWithText("Espèces comptées (FCFA)").performTextInput("5000")
        // hasClickAction keeps only a clickable node with this text; performScrollTo brings it
        // into view before the click.
        rule.onNode(hasText("Fermer la caisse") and hasClickAction()).performScrollTo().performClick()
        // The refusal arrives asynchronously, so the test polls up to 5 s; the message is matched
        // as a substring of a longer text.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("L'ouverture de la caisse n'a pas encore été envoyée", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(session.id, LocalDb(app).openSession()!!.id)
    }
}
