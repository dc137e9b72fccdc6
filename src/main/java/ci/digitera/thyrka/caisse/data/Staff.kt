package ci.digitera.thyrka.caisse.data

data class Staff(
    val id: String,
    val username: String,
    val displayName: String,
    val roles: List<String>,
    val permissions: Set<String>,
    val pinVersion: String
) {
    fun can(permission: String) = permission in permissions

    val canSell: Boolean get() = can("sale.create")

    val initials: String
        get() = displayName.split(*charArrayOf()).filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
}
