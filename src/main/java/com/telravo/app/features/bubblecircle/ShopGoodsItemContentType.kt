package com.telravo.app.features.bubblecircle

/**
 * Maps a list index to the content type of the goods item at that position.
 */
class ShopGoodsItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    Function1<Int, Any?> {

    /**
     * The index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
