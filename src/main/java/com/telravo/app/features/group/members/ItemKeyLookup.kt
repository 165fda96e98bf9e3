package com.telravo.app.features.group.members

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * index must be a Number index within items, or this throws.
     */
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
