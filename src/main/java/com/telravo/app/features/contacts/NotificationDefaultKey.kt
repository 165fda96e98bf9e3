/*
 * Key function that ignores its item and always returns null.
 */
package com.telravo.app.features.contacts

internal object NotificationDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
