/*
 * Gives phone-change screens the global ScreenModelStore whatever key is passed in.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModelStore

internal val PhoneChangeStoreProvider: (String) -> ScreenModelStore = { ScreenModelStore }
