/*
 * Turns a per-package content-type function into an index lookup over items; a bad index throws.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.model.VipPackage

internal class ItemContentTypeLookup(
    private val contentType: (VipPackage) -> Any?,
    private val items: List<VipPackage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
