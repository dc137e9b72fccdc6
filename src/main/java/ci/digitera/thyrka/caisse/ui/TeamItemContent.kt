/*
 * Draws one team member as a row with the name, a dot-separated detail line and an optional edit
 * label, followed by a divider. Tapping an editable row writes that member into the shared editing
 * state, which is how the row hands off to whatever observes that state. Rows of non-editable
 * members ignore taps.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ci.digitera.thyrka.caisse.data.Repo

// Row of the team list; tapping an editable member opens it for editing.
@Suppress("FunctionName")
class TeamItemContent(
    private val items: List<Repo.TeamUser>,
    private val editing: MutableState<Repo.TeamUser?>,
) {

    @Composable
    @Suppress("LongMethod")
    fun LazyItemScope.invoke(index: Int) {
        val user = items[index]
        // The clickable modifier comes before padding, so the tap area includes the vertical
        // padding.
        Row(
            Modifier.fillMaxWidth()
                .clickable(enabled = user.editable) { editing.value = user }
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Disabled members are dimmed, and the current user gets a " (vous)" suffix.
                Text(
                    user.name + if (user.self) " (vous)" else "",
                    color = if (user.status == "disabled") muted else navy,
                    fontWeight = FontWeight.Bold,
                )
                // listOfNotNull drops null parts, including a missing username or role, so an
                // active, approved member shows "login · role · PIN" with no empty separators.
                Text(
                    listOfNotNull(
                        user.username,
                        user.roleName,
                        if (user.status == "disabled") "désactivé" else null,
                        if (user.approval == "pending") "attend le patron" else null,
                        if (user.hasPin) "PIN" else "sans PIN",
                    ).joinToString(" · "),
                    color = if (user.approval == "pending") amber else muted,
                    fontSize = 12.sp,
                )
            }
            // Shown only when the row is clickable, which matches the enabled flag above.
            if (user.editable) Text("Modifier", color = tealDark, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(color = line)
    }
}
