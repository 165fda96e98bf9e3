/*
 * Adapts a category key function to index form through items[index].
 */
package com.telravo.app.features.drama

private class TheaterItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
