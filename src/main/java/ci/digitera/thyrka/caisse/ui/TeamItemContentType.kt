/*
 * Wraps a per-member content-type function so a lazy list can ask by index; the list must cover
 * every index requested.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

// Maps a list index to the lazy-list content type of the team member at that position.
@Suppress("FunctionName")
class TeamItemContentType(
    private val contentType: (Repo.TeamUser) -> Any?,
    private val items: List<Repo.TeamUser>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
