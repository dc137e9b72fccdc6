package ci.digitera.thyrka.caisse.data

/** Infos boutique. */
data class ShopInfo(
    val name: String,
    val address: String?,
    val phone: String?,
    val footer: String?,
    val currency: String,
    val taxEnabled: Boolean,
    val taxRate: Double,
    val taxLabel: String
)
