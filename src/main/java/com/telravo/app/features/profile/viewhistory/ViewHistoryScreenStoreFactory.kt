/*
 * Ignores the key and returns the ScreenModelStore object for every string passed.
 */
package com.telravo.app.features.profile.viewhistory

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object ViewHistoryScreenStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
