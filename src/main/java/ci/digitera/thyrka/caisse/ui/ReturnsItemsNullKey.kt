package ci.digitera.thyrka.caisse.ui

// Default content type: every row gets none.
private fun ReturnsItemsNullKey(): (Any?) -> Nothing? = { null }
