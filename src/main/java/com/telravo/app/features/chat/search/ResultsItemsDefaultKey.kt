/*
 * Serves as a key function that returns null for every item, whatever it is.
 */
package com.telravo.app.features.chat.search

object ResultsItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
