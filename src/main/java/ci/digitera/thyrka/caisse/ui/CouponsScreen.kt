/*
 * The coupons screen, opened from the products screen: the shop's promotion codes (CouponListItem)
 * and the form that creates or edits one, saved through saveCoupon.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ci.digitera.thyrka.caisse.data.Repo

@Composable
internal fun CouponsScreen(vm: CaisseVm, onClose: () -> Unit) {
    var reload by remember { mutableStateOf(0) }
    var list by remember { mutableStateOf<List<Repo.Coupon>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<Repo.Coupon?>(null) }
    var creating by remember { mutableStateOf(false) }
    LaunchedEffect(reload) {
        try { list = vm.repo.coupons(); error = null } catch (e: Exception) { error = e.message ?: "Coupons indisponibles." }
    }
    ModulePage("Coupons", actions = {
        GhostButton("Retour", onClick = onClose)
        BigButton("Nouveau coupon") { creating = true }
    }) {
        error?.let { Banner(it, Danger, Modifier.padding(vertical = 6.dp)) }
        val l = list
        when {
            l == null -> if (error == null) CircularProgressIndicator(color = Teal, modifier = Modifier.padding(16.dp))
            l.isEmpty() -> Text("Aucun coupon.", color = muted, modifier = Modifier.padding(12.dp))
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(l.size, key = KeyAtIndex({ (it as Repo.Coupon).id }, l), contentType = ContentTypeAtIndex(NoItemKey, l)) { i -> CouponListItem(l, editing, i) }
            }
        }
    }
    if (creating) CouponForm(vm, null, { creating = false }) { creating = false; reload++ }
    editing.value?.let { c -> CouponForm(vm, c, { editing.value = null }) { editing.value = null; reload++ } }
}

/** Création ([coupon] nul) ou modification d'un coupon. */
@Composable
private fun CouponForm(vm: CaisseVm, coupon: Repo.Coupon?, onClose: () -> Unit, onSaved: () -> Unit) {
    var code by remember { mutableStateOf(coupon?.code ?: "") }
    var description by remember { mutableStateOf(coupon?.description ?: "") }
    var kind by remember { mutableStateOf(coupon?.kind ?: "percent") }
    var value by remember { mutableStateOf(coupon?.value?.let { qtyText(it) } ?: "") }
    var minAmount by remember { mutableStateOf(coupon?.minAmount?.takeIf { it > 0 }?.let { qtyText(it) } ?: "") }
    var maxUses by remember { mutableStateOf(coupon?.maxUses?.toString() ?: "") }
    var validTo by remember { mutableStateOf(coupon?.validTo ?: "") }
    var active by remember { mutableStateOf(coupon?.active ?: true) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        confirmButton = {
            BigButton(if (busy.value) "Enregistrement…" else "Enregistrer", enabled = !busy.value) {
                val v = num(value)
                if (code.isBlank() || v == null) { error.value = "Indiquez le code et la remise."; return@BigButton }
                val saved = Repo.Coupon(coupon?.id ?: "", code, description, kind, v, num(minAmount) ?: 0.0,
                    maxUses.toIntOrNull(), coupon?.uses ?: 0, coupon?.validFrom, validTo.trim().ifEmpty { null },
                    coupon?.all ?: true, active, coupon?.version ?: 0)
                busy.value = true; error.value = ""
                vm.launch { saveCoupon(vm, coupon, saved, onSaved, error, busy) }
            }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onClose) { Text("Annuler") } },
        title = { Text(if (coupon == null) "Nouveau coupon" else "Coupon ${coupon.code}", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description (facultatif)") })
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TabChip("Pourcentage", kind == "percent") { kind = "percent" }
                    TabChip("Montant FCFA", kind != "percent") { kind = coupon?.kind?.takeIf { it != "percent" } ?: "amount" }
                }
                OutlinedTextField(value, { value = it }, Modifier.fillMaxWidth(), label = { Text(if (kind == "percent") "Remise en %" else "Remise en FCFA") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(minAmount, { minAmount = it }, Modifier.fillMaxWidth(), label = { Text("Achat minimum (facultatif)") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(maxUses, { maxUses = it }, Modifier.fillMaxWidth(), label = { Text("Nombre d'utilisations maximum (facultatif)") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(validTo, { validTo = it }, Modifier.fillMaxWidth(), label = { Text("Valable jusqu'au (AAAA-MM-JJ, facultatif)") },
                    singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Coupon actif", Modifier.weight(1f), color = navy)
                    Switch(active, { active = it })
                }
                if (error.value.isNotEmpty()) Text(error.value, color = danger, fontWeight = FontWeight.SemiBold)
            }
        },
    )
}
