/*
 * Key function that gives null for every item it receives.
 */
package com.telravo.app.features.home.conversation.v2

object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
