/*
 * Index-based content-type adapter for string categories that delegates to
 * contentType(items[index]).
 */
package com.telravo.app.features.drama

private class TheaterContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
