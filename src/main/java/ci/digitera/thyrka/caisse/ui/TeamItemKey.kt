/*
 * Adapts a per-member key function into an index-based one by reading the member from the captured
 * list on each call.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

// Maps a list index to the lazy-list key of the team member at that position.
@Suppress("FunctionName")
class TeamItemKey(
    private val key: (Repo.TeamUser) -> Any?,
    private val items: List<Repo.TeamUser>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = key(items[index])
}
