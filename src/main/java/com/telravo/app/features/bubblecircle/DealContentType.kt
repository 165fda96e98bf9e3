/*
 * Turns a per-item content-type function into a lookup by index through items, so an index outside
 * items throws.
 */
package com.telravo.app.features.bubblecircle

class DealContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
