/*
 * Holds composable content as top-level lambda values, created once when the file is initialized
 * and reused by every caller that passes them into a layout slot. Lambdas with a RowScope receiver
 * fill row-based slots such as button contents. Lambdas with a LazyItemScope receiver are emitted
 * as items of a lazy list, such as the pending-items header and the empty-order placeholder. The
 * inline lambdas each draw one Text label, styled with TealDark or Muted.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Built by a single call to tablesLambda1 during initialization, as lambda2 and lambda3 are built
 * from their own functions.
 */
internal val lambda1: @Composable RowScope.() -> Unit = tablesLambda1()

internal val lambda2: @Composable RowScope.() -> Unit = tablesLambda2()

internal val lambda3: @Composable RowScope.() -> Unit = tablesLambda3()

/**
 * Built from tablesLambda4, as lambda5 is from tablesLambda5. Its LazyItemScope receiver means it
 * can be invoked only inside a lazy list item block.
 */
internal val lambda4: @Composable LazyItemScope.() -> Unit = tablesLambda4()

internal val lambda5: @Composable LazyItemScope.() -> Unit = tablesLambda5()

// Header of the items still waiting to be sent
internal val lambda6: @Composable LazyItemScope.() -> Unit = {
    Text("\u00c0 envoyer", color = TealDark, fontWeight = FontWeight.Bold)
}

// Quantity decrement button label
internal val lambda7: @Composable RowScope.() -> Unit = {
    Text("\u2212", fontSize = 20.sp)
}

// Quantity increment button label
internal val lambda8: @Composable RowScope.() -> Unit = {
    Text("+", fontSize = 20.sp)
}

// Placeholder shown while the order is empty
internal val lambda9: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Touchez les produits \u00e0 gauche pour prendre la commande.",
        modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
        color = Muted,
        textAlign = TextAlign.Center
    )
}
