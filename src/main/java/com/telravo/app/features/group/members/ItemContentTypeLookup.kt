package com.telravo.app.features.group.members

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * p1 must be a Number index within items, or this throws.
     */
    override fun invoke(p1: Any?): Any? = contentType(items[(p1 as Number).toInt()])
}
