/*
 * Hands back the shared Voyager ScreenModelStore object for every key, whatever the key is.
 */
package com.telravo.app.features.airole.feed

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ChatHistoryModelStoreProvider : (String) -> ScreenModelStore {

    override fun invoke(key: String): ScreenModelStore {
        return ScreenModelStore
    }
}
