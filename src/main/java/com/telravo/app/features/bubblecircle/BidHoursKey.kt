package com.telravo.app.features.bubblecircle

internal class BidHoursKey(
  private val key: (Any?) -> Any,
  private val items: List<*>,
): (Int) -> Any {
  /**
   * p1 must be a valid index into items, otherwise items[p1] throws.
   */
  override fun invoke(p1: Int): Any {
    return key.invoke(items[p1])
  }
}
