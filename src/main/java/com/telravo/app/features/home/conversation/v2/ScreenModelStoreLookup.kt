/*
 * Lookup function that ignores its key and always returns the ScreenModelStore object.
 */
package com.telravo.app.features.home.conversation.v2

import cafe.adriel.voyager.core.model.ScreenModelStore

object ScreenModelStoreLookup : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
