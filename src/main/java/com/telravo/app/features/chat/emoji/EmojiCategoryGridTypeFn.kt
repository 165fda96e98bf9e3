/*
 * Maps an index to a content type by applying contentType to items[index].
 */
package com.telravo.app.features.chat.emoji

private class EmojiCategoryGridTypeFn(
  private val contentType: (Any?) -> Any?,
  private val items: List<EmojiItemUI>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
