/*
 * Returns the one Voyager ScreenModelStore object for every key, without reading the key.
 */
package com.telravo.app.features.airole.feed

import cafe.adriel.voyager.core.model.ScreenModelStore

private object RoleCommentModelStoreProvider : (String) -> ScreenModelStore {

    override fun invoke(key: String): ScreenModelStore {
        return ScreenModelStore
    }
}
