package com.telravo.app.features.profile.favorites

// Maps an item index to the content type computed from the item at that index
class FavoriteTypeTabsItemContentType(val contentType: Function1<Any?, Any?>, val items: List<Pair<String, String>>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // Throws if index is outside items.
        return contentType(items[index])
    }
}
