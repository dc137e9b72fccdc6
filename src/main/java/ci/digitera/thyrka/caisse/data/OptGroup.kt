/*
 * Groups a named list of option choices together with integer min and max values.
 */
package ci.digitera.thyrka.caisse.data

data class OptGroup(val id: String, val name: String, val min: Int, val max: Int, val choices: List<OptChoice>)
