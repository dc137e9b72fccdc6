/*
 * Tolerant JSON readers. str returns null for a missing, null or blank value. strings turns a null
 * array into an empty list.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONArray
import org.json.JSONObject

// ----------------------------------------------------------------------
// JSON helpers (tolerant).
// ----------------------------------------------------------------------

fun JSONObject.str(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

@JvmName("strOf") fun str(o: JSONObject, name: String): String? = o.str(name)

fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }
}
