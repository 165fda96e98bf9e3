/*
 * Maps a lazy-list index to a content type by passing items[index] to contentType, so index must
 * lie within items.
 */
package com.telravo.app.features.forward

public class SelectedTargetsBarContentTypeFunction(
  private val contentType: (ForwardTarget) -> Any?,
  private val items: List<ForwardTarget>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
