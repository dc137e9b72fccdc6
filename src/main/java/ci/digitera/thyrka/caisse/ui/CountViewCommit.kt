/*
 * Saves a physical count by posting one stock move per entry, so that a failing entry does not
 * stop the rest from being written.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.stockMoveCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Validation de l'inventaire physique : pour chaque article saisi, on enregistre un
 * mouvement de stock de type « count » avec la quantité comptée. Les échecs sont
 * comptés et signalés ; [onDone] n'est appelé que si tout a été enregistré.
 */
suspend fun countViewCommit(
  changes: List<Pair<Repo.StockItem, Double>>,
  vm: CaisseVm,
  onDone: () -> Unit,
  busy: MutableState<Boolean>,
) {
  var ok = 0
  var failed = 0
  for ((item, real) in changes) try {
    withContext(Dispatchers.IO) { vm.repo.stockMoveCall(item.productId, "count", real, "Inventaire sur tablette", null, null) }
    ok++
  } catch (_: Exception) {
    failed++
  }

  // The busy flag is cleared even after a partial failure, so the user can retry.
  busy.value = false
  val msg =
    if (failed == 0) "Inventaire enregistré : ${ok} produit(s) corrigé(s)."
    else "${ok} produit(s) enregistré(s), $failed en échec : réessayez."
  vm.say(msg)
  if (failed == 0) onDone()
}
