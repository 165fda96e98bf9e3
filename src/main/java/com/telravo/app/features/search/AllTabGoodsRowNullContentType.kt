/*
 * Content-type function that returns null for every item it receives.
 */
package com.telravo.app.features.search

internal object AllTabGoodsRowNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
