package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class SplitLineAction(
    private val vm: CaisseVm,
    private val line: Repo.OrderLine,
    private val quantity: Double,
    private val order: MutableState<Repo.OrderInfo>,
    private val splitting: MutableState<Repo.OrderLine?>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Asks the repository to split one order line by the given quantity and stores the returned
     * order. On success it clears splitting, and on failure it shows the exception message or a
     * fallback text.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            order.value = vm.repo.splitItem(order.value, line.id, quantity)
            splitting.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "Division impossible."
        } finally {
            // Runs after both success and failure, so busy is reset either way.
            busy.value = false
        }
    }
}
