/*
 * Failed print jobs of the shop (Repo.failedPrints), shown in the printer panel. Each job can be
 * retried on its own printer by the server (RetryPrintClick) or printed here (ReprintButton);
 * either success reloads the list.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Dates
import ci.digitera.thyrka.caisse.data.Repo

@Composable
internal fun FailedPrints(vm: CaisseVm) {
    // Counter used only as an effect key; incrementing it refetches the list.
    val reload = remember { mutableStateOf(0) }
    // Null means idle. Any non-null value disables "Relancer" on every row, and it is also passed
    // to each reprint button.
    val busy = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var jobs by remember { mutableStateOf<List<Repo.PrintJob>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // On failure the error replaces nothing else, so the previously loaded jobs stay listed.
    LaunchedEffect(reload.value) {
        try {
            jobs = vm.repo.failedPrints(); error = null
        } catch (e: Exception) {
            error = e.message ?: "Liste des impressions indisponible."
        }
    }
    Text("Impressions en échec", color = navy, fontWeight = FontWeight.SemiBold)
    error?.let { Text(it, color = muted, fontSize = 13.sp) }
    // Shown only without an error, so a failed first fetch shows the error alone.
    if (jobs.isEmpty() && error == null) Text("Aucune impression en échec.", color = muted)
    jobs.forEach { job ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A job without a number shows only its type.
                Text("${job.type} ${job.number ?: ""}", color = navy, fontWeight = FontWeight.SemiBold)
                Text(listOfNotNull(Dates.local(job.at), job.printer, job.error).joinToString(" · "), color = muted, fontSize = 12.sp)
            }
            // The click handler is remembered per job and rebuilt only when that job changes.
            TextButton(remember(job) { RetryPrintClick(job, scope, busy, vm, reload) }, enabled = busy.value == null) { Text("Relancer") }
            ReprintButton(job, vm, reload, busy)
        }
        HorizontalDivider(color = line)
    }
}
