/*
 * Maps a lazy-list index to a key by passing items[index] to key; index must lie within items.
 */
package com.telravo.app.features.forward

public class SelectedTargetsBarKeyFunction(
  private val key: (ForwardTarget) -> Any,
  private val items: List<ForwardTarget>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
