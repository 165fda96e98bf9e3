/*
 * Maps a list index to a key by applying key to that item.
 */
package com.telravo.app.features.group

private class SelectPeopleTabKeyItems(
  private val key: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
