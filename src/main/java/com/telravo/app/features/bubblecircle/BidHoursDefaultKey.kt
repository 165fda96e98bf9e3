/*
 * A key function that returns null for every item, whatever its value.
 */
package com.telravo.app.features.bubblecircle

internal object BidHoursDefaultKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
