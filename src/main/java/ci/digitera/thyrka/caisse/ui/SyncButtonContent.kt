/*
 * Labels a row's sync button, reading the shared sync state so the label shows progress while
 * syncing.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ci.digitera.thyrka.caisse.data.SyncState

@Composable
fun RowScope.SyncButtonContent(sync: State<SyncState>) {
  Text(if (sync.value.syncing) "Envoi…" else "Envoyer maintenant")
}
