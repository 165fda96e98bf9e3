/*
 * Resolves a list index to its item's non-null key through the supplied key function.
 */
package com.telravo.app.features.group.members

class ItemKeyAt(
    private val key: (AllMemberItemUI) -> Any,
    private val items: List<AllMemberItemUI>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
