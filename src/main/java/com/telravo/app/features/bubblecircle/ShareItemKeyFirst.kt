/*
 * Looks up a non-null key by index by applying key to items[index].
 */
package com.telravo.app.features.bubblecircle

internal class ShareItemKeyFirst(
    private val key: (ShareFriend) -> Any,
    private val items: List<ShareFriend>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
