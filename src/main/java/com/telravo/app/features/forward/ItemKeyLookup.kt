/*
 * Resolves the key for an index by applying the per-entry key function.
 */
package com.telravo.app.features.forward

class ItemKeyLookup(
    private val items: List<ContactEntry>,
    private val key: (ContactEntry) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
