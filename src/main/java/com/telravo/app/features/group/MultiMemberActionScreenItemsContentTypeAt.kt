/*
 * Maps an index to contentType of that item in items; out-of-range indexes throw.
 */
package com.telravo.app.features.group

class MultiMemberActionScreenItemsContentTypeAt(
  val contentType: (Any?) -> Any?,
  val items: List<Any?>,
) : (Int) -> Any? {
   override fun invoke(index: Int): Any? {
      return contentType(
        items[index]
      )
   }
}
