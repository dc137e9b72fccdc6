/*
 * Shows the "+ Nouvelle" button only when canWrite is true; clicking it sets creating to true.
 * Without write access, nothing is composed.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Button shown only when [canWrite]; sets [creating]. */
@Composable
internal fun ReservationsCreateButton(canWrite: Boolean, creating: MutableState<Boolean>) {
    if (canWrite) {
        // Remembered so the same click lambda is reused across recompositions.
        val onClick = remember {
            { creating.value = true }
        }
        TextButton(onClick, content = { Text("+ Nouvelle") })
    }
}
