package ci.digitera.thyrka.caisse

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstScreenAsksForEnrolment() {
        rule.onNodeWithText("Enrôler cette tablette").assertExists()
    }

    @Test fun linkWithoutHostIsRefused() {
        rule.onNodeWithText("Lien d'enrôlement").performTextInput("oryka://enroll?c=AB12")
        rule.onNodeWithText("Enrôler").performClick()
        rule.onNodeWithText("Lien d'enrôlement invalide.").assertExists()
    }
}
