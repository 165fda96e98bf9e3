/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.telravo.app.features.airole.share

private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
