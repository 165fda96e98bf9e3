/*
 * Works as a content-type function that returns null for whatever item it gets.
 */
package com.telravo.app.features.profile

object FriendPostNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
