package com.telravo.app.features.bubblecircle

internal class BidHoursContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
): (Int) -> Any? {
  /**
   * Maps a list position to the content type of the item there.
   */
  override fun invoke(p1: Int): Any? {
    return contentType.invoke(items[p1])
  }
}
