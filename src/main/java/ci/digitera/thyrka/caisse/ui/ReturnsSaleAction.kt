/*
 * Builds a click handler that opens a sale by storing it in open.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState
import ci.digitera.thyrka.caisse.data.Repo

private fun ReturnsSaleAction(sale: Repo.ServerSale, open: MutableState<Repo.ServerSale?>): () -> Unit = { open.value = sale }
