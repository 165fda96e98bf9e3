package com.telravo.app.features.profile.mycircleposts

// Maps a lazy list index to the content type of the item at that index.
private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    @Suppress("ACCIDENTAL_OVERRIDE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override fun invoke(index: Int) = contentType(items[index])
}
