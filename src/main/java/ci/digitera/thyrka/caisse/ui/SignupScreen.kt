/*
 * First screen, beside the enrolment link: the form that creates the shop online. Its fields feed
 * SignupCommerceAction, which reports each step of the creation and its error, then enrols the
 * tablet and signs the owner in.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun SignupScreen(vm: CaisseVm, onBack: () -> Unit) {
    val business = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val owner = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val referral = remember { mutableStateOf("") }
    val step = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val create = remember { SignupCommerceAction(vm, business, type, phone, owner, username, password, pin, referral, step, error, busy) }

    @Composable
    fun field(state: MutableState<String>, label: String, type: KeyboardType = KeyboardType.Text, hidden: Boolean = false) =
        OutlinedTextField(
            state.value, { state.value = it }, label = { Text(label) }, singleLine = true, enabled = !busy.value,
            keyboardOptions = KeyboardOptions(keyboardType = type),
            visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        )

    Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Créer mon commerce en ligne", style = MaterialTheme.typography.headlineSmall)
        field(business, "Nom du commerce")
        field(type, "Activité (restaurant, boutique…)")
        field(phone, "Téléphone", KeyboardType.Phone)
        field(owner, "Nom du responsable")
        field(username, "Identifiant")
        field(password, "Mot de passe", KeyboardType.Password, hidden = true)
        field(pin, "Code PIN de caisse", KeyboardType.NumberPassword, hidden = true)
        field(referral, "Code de parrainage (facultatif)")
        if (step.value.isNotEmpty()) Banner(step.value, TealDark)
        if (error.value.isNotEmpty()) Text(error.value, color = Danger)
        BigButton(if (busy.value) "Création en cours…" else "Créer mon commerce", enabled = !busy.value) {
            busy.value = true; error.value = ""
            vm.launch { create() }
        }
        GhostButton("J'ai un lien d'enrôlement", enabled = !busy.value) { onBack() }
    }
}
