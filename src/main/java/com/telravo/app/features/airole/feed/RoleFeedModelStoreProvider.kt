/*
 * Gives the same Voyager ScreenModelStore object back for any key it is called with.
 */
package com.telravo.app.features.airole.feed

import cafe.adriel.voyager.core.model.ScreenModelStore

private object RoleFeedModelStoreProvider : (String) -> ScreenModelStore {

    override fun invoke(key: String): ScreenModelStore {
        return ScreenModelStore
    }
}
