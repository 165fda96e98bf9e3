package com.telravo.app.features.profile.favorites

// Default content type for the tab list: every item shares the same (null) type
object FavoriteTypeTabsDefaultContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows only null, so no item can get a distinct type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
