/*
 * Sales report for today, the last 7 days or the last 30 days (Repo.report): the key figures, the
 * payment methods, the sellers and the best products, and the printed report (printReport).
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ci.digitera.thyrka.caisse.data.Methods
import ci.digitera.thyrka.caisse.data.Money
import ci.digitera.thyrka.caisse.data.Repo
import java.time.LocalDate

@Composable
internal fun ReportsScreen(vm: CaisseVm) {
    var days by remember { mutableStateOf(0L) }
    val to = LocalDate.now()
    val from = to.minusDays(days)
    var report by remember { mutableStateOf<Repo.Report?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val printing = remember { mutableStateOf(false) }
    val label = remember { ReportsPageLabel(printing) }
    LaunchedEffect(days) {
        report = null
        runCatching { vm.repo.report(from.toString(), to.toString()) }
            .fold({ report = it; error = null }, { error = it.message ?: "Rapport indisponible." })
    }
    PanelDialog("Rapports", {}, actions = {
        TabChip("Aujourd'hui", days == 0L) { days = 0 }
        TabChip("7 jours", days == 6L) { days = 6 }
        TabChip("30 jours", days == 29L) { days = 29 }
    }) {
        error?.let { Banner(it, danger) }
        val r = report ?: return@PanelDialog
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ReportLine("Ventes", r.salesCount.toString())
            ReportLine("Chiffre d'affaires", Money.fcfa(r.gross))
            ReportLine("Remboursements", Money.fcfa(r.refunded))
            ReportLine("Net", Money.fcfa(r.net), true)
            ReportLine("Ticket moyen", Money.fcfa(r.average))
            ReportLine("Remises", Money.fcfa(r.discounts))
            ReportLine("Annulations", "${r.voidedCount} · ${Money.fcfa(r.voidedTotal)}")
            ReportLine("Crédit accordé", Money.fcfa(r.creditGranted))
            if (r.payments.isNotEmpty()) ReportLine("Moyens de paiement", "", true)
            r.payments.forEach { ReportLine(Methods.label(it.label), Money.fcfa(it.amount)) }
            if (r.byCashier.isNotEmpty()) ReportLine("Vendeurs", "", true)
            r.byCashier.forEach { ReportLine(it.label, Money.fcfa(it.amount)) }
            if (r.top.isNotEmpty()) ReportLine("Produits", "", true)
            r.top.take(15).forEach { ReportLine("${qtyText(it.quantity)} × ${it.label}", Money.fcfa(it.amount)) }
            val shop = vm.repo.snapshot.value?.shop
            TextButton(enabled = !printing.value && shop != null, onClick = {
                printing.value = true
                vm.launch { printReport(from, to, r, vm, shop!!, printing) }
            }) { label(this) }
        }
    }
}

/** Une ligne du rapport : libellé à gauche, valeur à droite ; [bold] pour le net et les titres. */
@Composable
private fun ReportLine(k: String, v: String, bold: Boolean = false) = Row {
    Text(k, Modifier.weight(1f), color = if (bold) navy else muted, fontWeight = if (bold) FontWeight.Bold else null)
    Text(v, color = navy, fontWeight = FontWeight.SemiBold)
}
