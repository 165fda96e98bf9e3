/*
 * Returns the shared Voyager ScreenModelStore object for every key, ignoring the string argument.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModelStore

internal val PersonalSettingsStoreProvider: (String) -> ScreenModelStore = { ScreenModelStore }
