/*
 * Maps any String key to Voyager's single ScreenModelStore object, ignoring the key.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModelStore

internal val screenModelStoreProvider: (String) -> ScreenModelStore = { ScreenModelStore }
