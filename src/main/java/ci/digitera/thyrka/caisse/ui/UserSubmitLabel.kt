/*
 * Chooses the submit button text from whether a member exists: none means creation, otherwise
 * saving edits, drawn within a Row scope.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import ci.digitera.thyrka.caisse.data.Repo

@Suppress("FunctionName")
internal class UserSubmitLabel(
    private val user: Repo.TeamUser?,
) {

    @Composable
    operator fun RowScope.invoke() {
        Text(if (user == null) "Créer" else "Enregistrer", fontWeight = FontWeight.Bold)
    }
}
