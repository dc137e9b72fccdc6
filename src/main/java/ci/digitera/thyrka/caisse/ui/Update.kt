/*
 * Shows the app-wide Updater's state as overlays on the checkout screen and drives the
 * installation. UpdateGate collects the updater's state and picks a view for each state: Note
 * draws a bottom pill banner that can hold a tappable word, and Blocking covers the whole screen.
 * A timed loop asks for installation while an update is ready, passing whether a sale is under
 * way. A lifecycle observer starts a new check on each resume.
 */
package ci.digitera.thyrka.caisse.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import ci.digitera.thyrka.caisse.CaisseApp
import ci.digitera.thyrka.caisse.data.Updater
import kotlinx.coroutines.delay

/**
 * Mise à jour automatique de la caisse : bandeaux de suivi selon l'état de
 * l'[Updater], installation tentée aux moments calmes, écran bloquant
 * pendant l'installation.
 */
@Composable
fun UpdateGate(vm: CaisseVm = viewModel()) {
    val ctx = LocalContext.current
    // The cast assumes the application class is CaisseApp. The updater is app-wide, so every
    // UpdateGate reads the same state.
    val updater = (ctx.applicationContext as CaisseApp).updater
    // Each new state recomposes the gate and also relaunches the effect below, because state is
    // one of its keys.
    val state by updater.state.collectAsState()

    // Vente en cours : panier non vide, traitement en cours ou dernière vente encore présente.
    val busySelling = vm.cart.isNotEmpty() || vm.busy || vm.lastSale != null

    // Tant que la mise à jour est prête : tentative d'installation chaque minute.
    LaunchedEffect(state, busySelling) {
        // The effect relaunches whenever state or busySelling changes, which cancels the pending
        // delay. For example, when the cart empties, busySelling turns false and
        // installIfCalm(false) runs at once instead of up to 60 s later. The condition reads the
        // live value, so a relaunch in any other state exits at once.
        while (updater.state.value is Updater.State.Ready) {
            updater.installIfCalm(busySelling)
            delay(60_000)
        }
    }

    // Au retour au premier plan : nouvelle vérification, et nouvel essai si
    // l'autorisation d'installer vient d'être donnée.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the owner, so a new owner gets its own observer. onDispose removes
    // the observer, so the updater is no longer called once this gate leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                updater.checkSoon()
                // ON_RESUME also fires when the user comes back from the settings screen opened by
                // Autoriser, so granting the permission there leads straight to a retry.
                if (updater.state.value is Updater.State.NeedsPermission && updater.canInstall()) updater.retry()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Any other state draws nothing.
    when (val s = state) {
        // Prêt : bandeau non bloquant jusqu'au prochain moment calme.
        is Updater.State.Ready -> Note(
            "Mise à jour ${s.version} prête : elle s'installera toute seule au prochain moment calme.",
        )

        // Installation en cours : écran bloquant, sans bouton.
        is Updater.State.Installing -> Blocking(
            title = "Mise à jour de THYRKA Caisse",
            text = "Installation de la version ${s.version}… La caisse redémarre dans un instant ; les ventes en attente sont conservées.",
            progress = true,
        )

        // Le système demande la confirmation : on relance son écran, sinon on réessaie.
        is Updater.State.NeedsConfirmation -> Note(
            "Mise à jour ${s.version} : Android demande votre accord.",
            buttonText = "Installer",
            onClick = {
                val intent = s.intent
                if (intent != null) {
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when ctx is not an
                    // Activity. If the intent is missing or startActivity throws, the updater
                    // retries instead.
                    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure { updater.retry() }
                } else updater.retry()
            },
        )

        // Accord de source inconnue à donner une fois.
        is Updater.State.NeedsPermission -> Note(
            "Mise à jour ${s.version} : autorisez une fois THYRKA Caisse à installer ses mises à jour.",
            buttonText = "Autoriser",
            onClick = {
                runCatching {
                    // A failure here is swallowed. The banner stays until the permission is
                    // granted and a resume triggers the retry.
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${ctx.packageName}"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
        )

        else -> Unit
    }
}

@Composable
private fun Note(
    text: String,
    buttonText: String? = null,
    onClick: () -> Unit = {},
) {
    // The full-size Box only places the pill at the bottom centre. It has no clickable, so touches
    // outside the pill still reach the screen below.
    Box(
        Modifier.fillMaxSize().padding(bottom = 12.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // An Int argument is a percentage, so 50 rounds both ends fully into a pill.
        Surface(shape = RoundedCornerShape(50), color = navy) {
            Row(
                Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(text, color = Color.White, fontSize = 13.sp)
                if (buttonText != null) {
                    // clickable comes before padding, so the 4 dp padding is part of the tap
                    // target.
                    Text(
                        buttonText,
                        modifier = Modifier.clickable { onClick() }.padding(4.dp),
                        color = teal,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen overlay that stops interaction with the screen beneath for as long as UpdateGate
 * keeps calling it.
 */
@Composable
private fun Blocking(
    title: String,
    text: String,
    progress: Boolean = false,
    buttonText: String? = null,
    onClick: () -> Unit = {},
) {
    // The empty clickable with indication = null consumes taps without any ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xEE0F2D5B))
            // Absorbe les touches pour bloquer l'écran en dessous.
            .clickable(indication = null, interactionSource = MutableInteractionSource()) {},
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the card at 520 dp on wide screens, and the 24 dp padding keeps a margin on
        // narrow ones.
        Surface(
            modifier = Modifier.widthIn(max = 520.dp).padding(24.dp),
            shape = RoundedCornerShape(22.dp),
            color = Color.White,
        ) {
            Column(
                Modifier.padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(title, color = navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Text(text, color = muted, fontSize = 16.sp, textAlign = TextAlign.Center)
                // No progress value is passed, so the bar is indeterminate.
                if (progress) LinearProgressIndicator(Modifier.fillMaxWidth(), color = teal)
                if (buttonText != null) {
                    Spacer(Modifier.height(4.dp))
                    // The 4 dp spacer adds to the column's 14 dp spacing before the button.
                    BigButton(text = buttonText, modifier = Modifier.fillMaxWidth(), onClick = onClick)
                }
            }
        }
    }
}
