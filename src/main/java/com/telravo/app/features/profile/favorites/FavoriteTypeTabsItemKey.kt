package com.telravo.app.features.profile.favorites

// Maps an item index to the key computed from the item at that index
class FavoriteTypeTabsItemKey(val key: Function1<Any?, Any>, val items: List<Pair<String, String>>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        // Throws if index is outside items. The key should be unique per item.
        return key(items[index])
    }
}
