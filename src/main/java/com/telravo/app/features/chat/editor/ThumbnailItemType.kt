/*
 * Gives every index a null content type.
 */
package com.telravo.app.features.chat.editor

internal class ThumbnailItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Null and non-null items both yield null, but index must exist.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
