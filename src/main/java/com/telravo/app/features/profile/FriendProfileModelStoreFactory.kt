/*
 * Maps any key to Voyager's single shared ScreenModelStore object; the key argument is never used.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.core.model.ScreenModelStore

object FriendProfileModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore {
        return ScreenModelStore
    }
}
