package com.telravo.app.features.bubblecircle

/**
 * Content type used for every goods row: none.
 */
object ShopGoodsItemKeyDefault : Function1<Any?, Void?> {

    /**
     * Every item gets null, so all goods rows count as one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
