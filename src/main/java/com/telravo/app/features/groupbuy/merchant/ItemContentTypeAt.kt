/*
 * Turns an item content-type function into one that takes list indexes.
 */
package com.telravo.app.features.groupbuy.merchant

private fun itemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> contentType(items[index]) }
