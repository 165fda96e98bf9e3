/*
 * Ignores the key string and returns the single ScreenModelStore object.
 */
package com.telravo.app.features.forward

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object RememberScreenModelStore : (String) -> ScreenModelStore {
    override fun invoke(key: String) = ScreenModelStore
}
