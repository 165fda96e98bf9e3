package com.telravo.app.features.profile.mycircleposts

// Maps a lazy list index to the key of the item at that index.
private class ItemKeyFunction(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    @Suppress("ACCIDENTAL_OVERRIDE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override fun invoke(index: Int) = key(items[index])
}
