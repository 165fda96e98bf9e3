/*
 * Returns the ScreenModelStore object itself for any key, ignoring the key.
 */
package com.telravo.app.features.chat

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object ContentRememberScreenModelFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
