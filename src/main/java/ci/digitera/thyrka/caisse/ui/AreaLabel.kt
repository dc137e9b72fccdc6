/*
 * Builds a grid item body that shows an area name as bold tealDark text with 6 dp of top padding.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Returns the lambda instead of drawing, so callers can pass it as a grid item's content.
 */
private fun areaLabel(area: String): @Composable LazyGridItemScope.() -> Unit = {
    Text(area, Modifier.padding(top = 6.dp), color = tealDark, fontWeight = FontWeight.Bold)
}
