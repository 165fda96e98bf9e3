/*
 * Maps any key to the single Voyager ScreenModelStore object; the key is ignored.
 */
package com.telravo.app.features.airole.feed

import cafe.adriel.voyager.core.model.ScreenModelStore

private object RoleChatModelStoreProvider : (String) -> ScreenModelStore {

    override fun invoke(key: String): ScreenModelStore {
        return ScreenModelStore
    }
}
