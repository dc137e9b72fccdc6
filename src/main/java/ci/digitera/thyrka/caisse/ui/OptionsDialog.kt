/*
 * Dialog that picks a product's options before the product is added: one row of chips per option
 * group, limited to the group's maximum, with confirm enabled once every group has its minimum.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.OptChoice
import ci.digitera.thyrka.caisse.data.Product

/**
 * Choix des options d'un produit. Un groupe à choix unique remplace son choix à chaque tap ;
 * sinon un tap coche ou décoche, jusqu'au maximum du groupe. [onConfirm] reçoit les choix dans
 * l'ordre des groupes.
 */
@Composable
fun OptionsDialog(product: Product, onDismiss: () -> Unit, onConfirm: (List<OptChoice>) -> Unit) {
    // Keyed on product, so opening another product starts with nothing picked. One list holds the
    // choices of all groups, and membership tests use OptChoice equality.
    val picked = remember(product) { mutableStateListOf<OptChoice>() }
    // True when every group has at least its min picked. Groups with min 0 always pass, and a
    // product with no groups is complete at once. It is recomputed from picked on each
    // recomposition.
    val complete = product.options.all { g -> g.choices.count { it in picked } >= g.min }

    // Confirm passes the choices by option group and, within a group, in the group's own choice
    // order rather than the order they were tapped. Annuler and an outside tap both call onDismiss
    // with nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(product.name) },
        text = {
            Column(
                Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each group has a bold title with its hint and a horizontally scrolling chip row,
                // so a long list of choices does not widen the dialog.
                product.options.forEach { g ->
                    val hint = when {
                        // Examples: min 1, max 1 gives "obligatoire"; min 2, max 3 gives "2 à 3";
                        // min 0, max 1 gives "facultatif"; min 0, max 4 gives "jusqu'à 4".
                        g.min > 0 && g.max == 1 -> "obligatoire"
                        g.min > 0 -> "${g.min} à ${g.max}"
                        g.max == 1 -> "facultatif"
                        else -> "jusqu'à ${g.max}"
                    }
                    Column {
                        Text("${g.name} ($hint)", color = navy, fontWeight = FontWeight.Bold)
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()).padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            g.choices.forEach { c ->
                                val on = c in picked
                                // The chip label adds the choice's price only when it is non-zero.
                                FilterChip(
                                    selected = on,
                                    onClick = {
                                        val inGroup = g.choices.filter { it in picked }
                                        when {
                                            // Branch order matters. A tap on a picked chip always
                                            // unpicks it, even in a required single-choice group.
                                            // Otherwise a max-1 group swaps its old choice for the
                                            // new one, and a larger group adds only while under
                                            // its max: with max 3 and three picked, a fourth tap
                                            // does nothing. inGroup is taken before any change.
                                            on -> picked.remove(c)
                                            g.max == 1 -> { picked.removeAll(inGroup); picked.add(c) }
                                            inGroup.size < g.max -> picked.add(c)
                                        }
                                    },
                                    label = {
                                        Text(if (c.price != 0.0) "${c.name} +${Money.fcfa(c.price)}" else c.name)
                                    },
                                )
                            }
                        }
                    }
                }
                // Shown while Ajouter is disabled, to tell the cashier why it is greyed out.
                if (!complete) Text("Complétez les choix obligatoires.", color = muted, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(product.options.flatMap { g -> g.choices.filter { it in picked } }) },
                enabled = complete,
            ) { Text("Ajouter") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
