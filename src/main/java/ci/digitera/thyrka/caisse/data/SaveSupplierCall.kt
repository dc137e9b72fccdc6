/*
 * Creates or updates an inventory supplier through manage. A null id selects POST to the
 * collection, and any other id selects PUT to that supplier's own path. Both cases send the same
 * JSON body.
 */
package ci.digitera.thyrka.caisse.data

import org.json.JSONObject

internal suspend fun Repo.saveSupplierCall(name: String, contact: String?, phone: String?, email: String?, notes: String?, active: Boolean, version: Long?, id: String?) {
        // Null or blank optional text is sent as JSON null instead of an empty string, and any
        // other value is trimmed.
        fun opt(s: String?) = if (s.isNullOrBlank()) JSONObject.NULL else s.trim()
        val path: String
        val method: String
        if (id == null) {
            method = "POST"
            path = "/api/v1/inventory/suppliers"
        } else {
            method = "PUT"
            path = "/api/v1/inventory/suppliers/$id"
        }
        // A null version is sent as JSON null.
        manage(method, path, JSONObject().put("name", name.trim()).put("contactName", opt(contact))
                .put("phone", opt(phone)).put("email", opt(email)).put("notes", opt(notes))
                .put("isActive", active).put("expectedVersion", version ?: JSONObject.NULL))
}
