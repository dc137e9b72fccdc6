package ci.digitera.thyrka.caisse.ui

// Default content type: every row gets none.
internal fun ReturnsItemsNullContentType(): (Any?) -> Nothing? = { null }
