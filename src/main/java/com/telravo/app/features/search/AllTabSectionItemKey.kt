/*
 * Turns an index into a section item's key through key(items[index]).
 */
package com.telravo.app.features.search

private class AllTabSectionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
