package com.telravo.app.features.group.members

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * index must be a Number index within items, or this throws.
     */
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
