/*
 * Shows a board of unserved orders fetched from the repository, split into a ready group and an
 * in-preparation group. The reload counter keys the LaunchedEffect, so each increment fetches
 * board again. The "Servi" button calls serveAll and then increments reload, so the board
 * refreshes only after that call succeeds. Failures from either call are stored in error, which
 * the next successful fetch clears.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ci.digitera.thyrka.caisse.data.Repo
import kotlinx.coroutines.launch

@Composable
fun ClientBoardPage(vm: CaisseVm, session: SessionStore.Session) {
    val scope = rememberCoroutineScope()
    // Null means not yet loaded; orEmpty below then gives an empty list, so the empty-state text
    // shows until the first fetch returns.
    var commandes by remember { mutableStateOf<List<Repo.BoardOrder>?>(null) }
    // Read only as the LaunchedEffect key, so its value never matters, only that it changes.
    var reload by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again on each change of reload; a change while a fetch is
    // still running cancels that fetch and starts a new one.
    LaunchedEffect(reload) {
        try {
            commandes = vm.repo.board()
            error = null
        } catch (e: Exception) {
            error = e.message
        }
    }

    // The board lists only orders not yet served, so nothing is dropped before grouping.
    val items = commandes.orEmpty()
    // Ceux que l'on doit préparer : ils ne sont pas encore prêts.
    val aPreparer = items.filter { !it.ready }
    // Ceux dont la caisse a déjà monté la commande : celles qui sont prêtes à
    // partir.
    val sontPrets = items.filter { it.ready }
    // S'il est un équipier derrière l'écran, chacune des commandes prêtes peut
    // être remise d'un toucher.
    val staff = session.staff

    LazyColumn(Modifier.fillMaxWidth().padding(16.dp)) {
        if (items.isEmpty()) {
            item { Text("Aucune commande en cours", color = Muted, fontSize = 18.sp) }
        }
        // The ready group comes first; the third value of each Triple decides whether its rows get
        // the serve button.
        for ((titre, liste, ready) in listOf(
            Triple("Prêt à être servi", sontPrets, true),
            Triple("En préparation", aPreparer, false)
        )) {
            // An empty group gets neither rows nor its header.
            if (liste.isEmpty()) continue
            item { Text(titre, color = Navy, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            items(liste) { o ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            o.label,
                            color = Navy,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Le numéro ne s'affiche que s'il diffère du libellé.
                        if (o.label != o.number) {
                            Text(o.number, color = Muted)
                        }
                    }
                    if (ready && staff) {
                        TextButton(onClick = {
                            scope.launch {
                                try {
                                    // If serveAll throws, reload stays unchanged, so the order
                                    // remains on the board and only error is updated.
                                    vm.repo.serveAll(o.orderId)
                                    reload++
                                } catch (e: Exception) {
                                    error = e.message
                                }
                            }
                        }) {
                            Text("Servi")
                        }
                    }
                }
                HorizontalDivider(color = Line)
            }
        }
    }
}
