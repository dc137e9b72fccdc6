/*
 * Click callback object that, when invoked, stores its team user in the shared editing state.
 */
package ci.digitera.thyrka.caisse.ui

import androidx.compose.runtime.MutableState

import ci.digitera.thyrka.caisse.data.Repo

private class TeamUserSelect(private val user: Repo.TeamUser, private val editing: MutableState<Repo.TeamUser?>) : () -> Unit {
    override fun invoke() {
        editing.value = user
    }
}
