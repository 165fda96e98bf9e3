package com.telravo.app.features.profile.mycircleposts

// Default content type for lazy list items: always null.
private object DefaultItemKey : (Any) -> Any? {
    @Suppress("ACCIDENTAL_OVERRIDE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override fun invoke(item: Any) = null
}
