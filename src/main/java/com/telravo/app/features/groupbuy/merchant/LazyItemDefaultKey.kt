package com.telravo.app.features.groupbuy.merchant

/** `items` 默认的 contentType：对任何 item 都返回 null。 */
object LazyItemDefaultContentType : (Any?) -> Any? {
    /**
     * A null contentType puts every item into one shared reuse type.
     */
    override fun invoke(item: Any?): Any? = null
}
