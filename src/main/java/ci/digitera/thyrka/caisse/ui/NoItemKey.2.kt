/*
 * A key function that ignores its table argument and gives null for every table.
 */
package ci.digitera.thyrka.caisse.ui

import ci.digitera.thyrka.caisse.data.Repo

private object NoItemKey : Function1<Repo.TableInfo, Any?> {
    override fun invoke(p1: Repo.TableInfo): Nothing? = null
}
