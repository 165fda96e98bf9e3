package com.telravo.app.features.bubblecircle

/**
 * Maps a list index to the key of the goods item at that position.
 */
class ShopGoodsItemKey(val key: (Any?) -> Any?, val items: List<Any?>) : Function1<Int, Any?> {

    /**
     * The index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
