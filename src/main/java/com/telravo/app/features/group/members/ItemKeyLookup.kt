package com.telravo.app.features.group.members

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * p1 must be a Number index within items, or this throws.
     */
    override fun invoke(p1: Any?): Any? = key(items[(p1 as Number).toInt()])
}
