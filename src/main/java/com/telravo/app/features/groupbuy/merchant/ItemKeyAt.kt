/*
 * Turns an item key function into one that takes list indexes.
 */
package com.telravo.app.features.groupbuy.merchant

private fun itemKeyAt(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> key(items[index]) }
