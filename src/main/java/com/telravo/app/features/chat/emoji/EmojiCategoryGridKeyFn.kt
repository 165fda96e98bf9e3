/*
 * Turns an item key function into an index key function by reading items[index].
 */
package com.telravo.app.features.chat.emoji

private class EmojiCategoryGridKeyFn(
  private val key: (Any?) -> Any,
  private val items: List<EmojiItemUI>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
