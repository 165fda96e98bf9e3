package com.telravo.app.features.airole.feed

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * Any key, including an empty one, returns the single ScreenModelStore.
 */
private object RememberScreenModelStore2 : (String) -> ScreenModelStore {

    override fun invoke(key: String): ScreenModelStore {
        return ScreenModelStore
    }
}
