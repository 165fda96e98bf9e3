/*
 * Maps a list index to the content type computed for items[index]; an index out of range throws.
 */
package com.telravo.app.features.bubblecircle

internal class BidHoursContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
): (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
