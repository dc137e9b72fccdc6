package ci.digitera.thyrka.caisse.data

data class SyncState(
    val online: Boolean = false,
    val syncing: Boolean = false,
    val pending: Int = 0,
    val kept: Int = 0,
    val lastSync: Long = 0,
    val error: String? = null,
    val oldestPending: Long? = null,
)
