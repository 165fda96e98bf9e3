package com.telravo.app.features.bubblecircle

internal class BidHoursKey(
  private val key: (Any?) -> Any,
  private val items: List<*>,
): (Int) -> Any {
  /**
   * index must be a valid index into items, otherwise items[index] throws.
   */
  override fun invoke(index: Int): Any {
    return key.invoke(items[index])
  }
}
