/*
 * Turns an index into a key by passing it and items[index] to the given function.
 */
package com.telravo.app.features.search

import com.telravo.app.api.model.AiRoleCard

private class AiTabIndexedKey(
    private val key: (Int, AiRoleCard?) -> Any,
    private val items: List<AiRoleCard?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
