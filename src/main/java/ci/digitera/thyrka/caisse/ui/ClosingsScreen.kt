/*
 * Closings (Z): the list read from the server (Repo.closings), one ClosingItem row each with its
 * reprint, and a warning when the server's check of the closing chain fails.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import ci.digitera.thyrka.caisse.data.Repo

@Composable
internal fun ClosingsScreen(vm: CaisseVm) {
    val scope = rememberCoroutineScope()
    val printing = remember { mutableStateOf<String?>(null) }
    var closings by remember { mutableStateOf<List<Repo.Closing>>(emptyList()) }
    var check by remember { mutableStateOf(true to "") }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { vm.repo.closings() }
            .fold({ closings = it.first; check = it.second; error = null }, { error = it.message ?: "Clôtures indisponibles." })
    }
    PanelDialog("Clôtures (Z)", {}) {
        error?.let { Banner(it, danger) }
        if (!check.first) Banner(check.second.ifEmpty { "La suite des clôtures est à vérifier." }, danger)
        if (closings.isEmpty() && error == null) Text("Aucune clôture.", color = muted)
        val key = ClosingsPageKeyAt({ (it as Repo.Closing).id }, closings)
        LazyColumn {
            items(closings.size, key = { key(it)!! }, contentType = ClosingsPageContentTypeAt(ClosingsPageNullContentType, closings)) { i ->
                ClosingItem(closings, i, scope, vm, printing)
            }
        }
    }
}
