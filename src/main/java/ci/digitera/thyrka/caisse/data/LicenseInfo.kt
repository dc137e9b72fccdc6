package ci.digitera.thyrka.caisse.data

/**
 * État de licence reçu avec le snapshot, avec la licence signée
 * et la clé publique servant à la vérifier.
 */
data class LicenseInfo(
    val state: String,
    val canOperate: Boolean,
    val planName: String,
    val message: String,
    val validUntil: Long, // epoch ms
    val graceUntil: Long,
    val signed: String?,
    val publicKey: String?,
    val features: Set<String> = emptySet(),
)
