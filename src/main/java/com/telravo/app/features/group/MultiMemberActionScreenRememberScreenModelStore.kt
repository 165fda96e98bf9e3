/*
 * Returns the ScreenModelStore object for any key; the key itself is never used.
 */
package com.telravo.app.features.group

import cafe.adriel.voyager.core.model.ScreenModelStore

class MultiMemberActionScreenRememberScreenModelStore(

) : (String) -> ScreenModelStore {
   override fun invoke(key: String): ScreenModelStore {
      return ScreenModelStore
   }
}
