/*
 * Maps an index to the key function's result for the item at that index.
 */
package com.telravo.app.features.group

class MultiMemberActionScreenItemsKeyAt(
  val key: (Any?) -> Any?,
  val items: List<Any?>,
) : (Int) -> Any? {
   override fun invoke(index: Int): Any? {
      return key(
        items[index]
      )
   }
}
