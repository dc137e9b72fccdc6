/*
 * Dialog that splits a table's bill: the unpaid lines are listed with a checkbox each, a line of
 * more than one unit can first be divided through SplitBillContent, and the pay button hands the
 * chosen line ids and their sum to onPay.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo

/**
 * Scission de l'addition : on coche les lignes payées maintenant (après en avoir détaché une
 * partie si besoin), puis « Payer » ouvre l'encaissement de leur total.
 */
@Composable
fun SplitBillDialog(
    vm: CaisseVm,
    order: Repo.OrderInfo,
    onPay: (Repo.OrderInfo, List<String>, Double) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf(order) }
    val chosen = remember { mutableStateListOf<String>() }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val splitting = remember { mutableStateOf<Repo.OrderLine?>(null) }
    val splitQty = remember { mutableStateOf("1") }

    val unpaid = current.value.lines.filter { !it.paid }
    // Une ligne cochée qui n'est plus à payer ne compte plus.
    val sum = Money.round(unpaid.filter { it.id in chosen }.sumOf { it.total })

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("Scinder l'addition ${current.value.number}") },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState())) {
                Text("Cochez les articles réglés maintenant.", color = muted, fontSize = 13.sp)
                unpaid.forEach { l ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = l.id in chosen,
                            onCheckedChange = { on -> if (on) chosen.add(l.id) else chosen.remove(l.id) },
                            enabled = !busy.value,
                        )
                        Text("${qtyText(l.quantity)} × ${l.name}", Modifier.weight(1f), color = navy)
                        Text(Money.fcfa(l.total), color = navy, fontWeight = FontWeight.SemiBold)
                        // Seule une ligne de plus d'une unité peut être divisée.
                        if (l.quantity > 1) {
                            TextButton(
                                onClick = { splitting.value = l; splitQty.value = "1"; error.value = null },
                                enabled = !busy.value,
                            ) { Text("Diviser") }
                        }
                    }
                    if (splitting.value?.id == l.id) {
                        SplitBillContent(l, scope, vm, splitQty, error, busy, current, splitting)
                    }
                    HorizontalDivider(color = line)
                }
                Text(
                    "À payer : ${Money.fcfa(sum)}",
                    color = navy, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp),
                )
                error.value?.let { Text(it, color = danger, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = { SplitBillPayButton(onPay, sum, chosen, current, busy)() },
        dismissButton = { SplitBillCancelButton(onDismiss, busy)() },
    )
}
