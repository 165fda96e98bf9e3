package com.telravo.app.features.bubblecircle

internal object BidHoursDefaultKey : (Any?) -> Nothing? {
  /**
   * Returns null for every item, whatever value is passed in.
   */
  override fun invoke(it: Any?): Nothing? {
    return null
  }
}
