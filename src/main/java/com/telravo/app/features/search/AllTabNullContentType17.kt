/*
 * Content-type function that returns null for every item it receives.
 */
package com.telravo.app.features.search

internal object AllTabNullContentType17 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
