/*
 * Holds one navigation entry: its icon, label, selected flag and click handler.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val icon: ImageVector,
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
)
