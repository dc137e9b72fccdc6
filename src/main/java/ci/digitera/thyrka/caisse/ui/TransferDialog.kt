/*
 * Dialog that moves an open order to another table. It loads the floor plan once, leaves out the
 * order's own table, and lets TransferTableList draw the list and run the transfer.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ci.digitera.thyrka.caisse.data.Repo

/**
 * Transfert de la commande vers une autre table (fusion si elle est occupée). [onDone] reçoit le
 * nom de la table de destination renvoyé par le serveur.
 */
@Composable
fun TransferDialog(
    vm: CaisseVm,
    order: Repo.OrderInfo,
    tableId: String,
    onDone: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val tables = remember { mutableStateOf<List<Repo.TableInfo>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        try {
            tables.value = vm.repo.tables().filter { it.id != tableId }
        } catch (e: Exception) {
            error.value = e.message ?: "Plan de salle indisponible."
        }
    }

    val content = remember { TransferTableList(tables, error, vm, scope, onDone, order, busy) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("Transférer la commande ${order.number}") },
        text = { content() },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { Text("Annuler") }
        },
    )
}
