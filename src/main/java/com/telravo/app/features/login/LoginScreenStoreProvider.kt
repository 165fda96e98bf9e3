/*
 * Returns the one shared ScreenModelStore for every key and ignores the key.
 */
package com.telravo.app.features.login

import cafe.adriel.voyager.core.model.ScreenModelStore

object LoginScreenStoreProvider : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
