/*
 * Maps a lazy-list index to a key by passing items[index] to key; index must lie within items.
 */
package com.telravo.app.features.forward

public class RecentForwardRowKeyFunction(
  private val key: (RecentForwardItem) -> Any,
  private val items: List<RecentForwardItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
