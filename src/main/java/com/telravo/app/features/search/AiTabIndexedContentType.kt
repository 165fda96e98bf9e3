/*
 * Maps every index to a null content type, but the list lookup still throws for an out-of-range
 * index.
 */
package com.telravo.app.features.search

import com.telravo.app.api.model.AiRoleCard

private class AiTabIndexedContentType(
    private val items: List<AiRoleCard?>,
) : (Int) -> Any? {
    // Reads the item but gives no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
