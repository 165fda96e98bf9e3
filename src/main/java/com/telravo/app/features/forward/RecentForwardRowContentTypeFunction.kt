/*
 * Maps a lazy-list index to a content type by passing items[index] to contentType, so index must
 * lie within items.
 */
package com.telravo.app.features.forward

public class RecentForwardRowContentTypeFunction(
  private val contentType: (RecentForwardItem) -> Any?,
  private val items: List<RecentForwardItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
