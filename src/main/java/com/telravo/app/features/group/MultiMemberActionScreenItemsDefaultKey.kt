/*
 * Key function that ignores its item and always returns null.
 */
package com.telravo.app.features.group

class MultiMemberActionScreenItemsDefaultKey(

) : (Any?) -> Void? {
   override fun invoke(item: Any?): Void? {
      return null
   }
}
