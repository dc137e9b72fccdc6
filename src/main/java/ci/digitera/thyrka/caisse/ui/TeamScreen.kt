/*
 * The staff screen: the team list read from the server with its roles, and the form that creates a
 * member (login, name, role, PIN) or edits one (name, role, active, new PIN). Tapping an editable
 * row opens the form (TeamItemContent); saving runs UserSaveAction.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
internal fun TeamScreen(vm: CaisseVm) {
    var reload by remember { mutableStateOf(0) }
    var team by remember { mutableStateOf<Pair<List<Repo.TeamUser>, List<Repo.Role>>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<Repo.TeamUser?>(null) }
    var creating by remember { mutableStateOf(false) }
    LaunchedEffect(reload) {
        try { team = vm.repo.team(); error = null } catch (e: Exception) { error = e.message ?: "Équipe indisponible." }
    }
    val t = team
    ModulePage("Équipe", actions = { if (t != null) BigButton("Nouvel employé") { creating = true } }) {
        if (vm.loggedOffline) {
            Banner("Connecté sans Internet : verrouillez puis reconnectez-vous avec Internet pour gérer l'équipe.")
        }
        error?.let { Banner(it, Danger, Modifier.padding(vertical = 6.dp)) }
        when {
            t == null -> if (error == null) CircularProgressIndicator(color = Teal, modifier = Modifier.padding(16.dp))
            t.first.isEmpty() -> Text("Aucun employé.", color = muted, modifier = Modifier.padding(12.dp))
            else -> {
                val users = t.first
                val row = TeamItemContent(users, editing)
                val key = TeamItemKey({ it.id }, users)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(users.size, key = { key(it)!! }, contentType = TeamItemContentType(NullItemKey, users)) { i ->
                        with(row) { invoke(i) }
                    }
                }
            }
        }
    }
    val roles = t?.second ?: emptyList()
    if (creating) UserForm(vm, null, roles, { creating = false }) { creating = false; reload++ }
    editing.value?.let { u -> UserForm(vm, u, roles, { editing.value = null }) { editing.value = null; reload++ } }
}

/** Création ([user] nul) ou modification d'un membre de l'équipe. */
@Composable
private fun UserForm(vm: CaisseVm, user: Repo.TeamUser?, roles: List<Repo.Role>, onClose: () -> Unit, onSaved: () -> Unit) {
    val login = remember { mutableStateOf(user?.username ?: "") }
    val name = remember { mutableStateOf(user?.name ?: "") }
    val role = remember { mutableStateOf(user?.roleCode ?: roles.firstOrNull()?.code ?: "") }
    val pin = remember { mutableStateOf("") }
    val active = remember { mutableStateOf(user?.status != "disabled") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        confirmButton = {
            Button(enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = Teal), onClick = {
                if (name.value.isBlank() || (user == null && (login.value.isBlank() || pin.value.isEmpty()))) {
                    error.value = "Indiquez l'identifiant, le nom et le code PIN."; return@Button
                }
                busy.value = true; error.value = ""
                vm.launch { UserSaveAction(user, vm, onSaved, login, name, role, pin, active, error, busy).save() }
            }) { with(UserSubmitLabel(user)) { invoke() } }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onClose) { Text("Annuler") } },
        title = { Text(if (user == null) "Nouvel employé" else user.name, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = dialogMaxHeight()).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (user == null) {
                    OutlinedTextField(login.value, { login.value = it }, Modifier.fillMaxWidth(), label = { Text("Identifiant") }, singleLine = true)
                }
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Nom affiché") }, singleLine = true)
                Text("Rôle", color = navy, fontWeight = FontWeight.SemiBold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    roles.forEach { r -> TabChip(r.name, role.value == r.code) { role.value = r.code } }
                }
                OutlinedTextField(pin.value, { v -> pin.value = v.filter { it.isDigit() }.take(8) }, Modifier.fillMaxWidth(),
                    label = { Text(if (user == null) "Code PIN" else "Nouveau code PIN (facultatif)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                if (user != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Compte actif", Modifier.weight(1f), color = navy)
                    Switch(active.value, { active.value = it })
                }
                if (error.value.isNotEmpty()) Text(error.value, color = danger, fontWeight = FontWeight.SemiBold)
            }
        },
    )
}
