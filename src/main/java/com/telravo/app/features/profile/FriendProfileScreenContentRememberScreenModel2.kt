package com.telravo.app.features.profile

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * Ignores the key and always returns the shared ScreenModelStore object.
 */
object FriendProfileScreenContentRememberScreenModel2 : (String) -> ScreenModelStore {
    override fun invoke(it: String): ScreenModelStore {
        return ScreenModelStore
    }
}
