/*
 * Maps an index to the key function's result for that package in items.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.model.VipPackage

internal class ItemKeyLookup(
    private val key: (VipPackage) -> Any,
    private val items: List<VipPackage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
