/*
 * Hands back Voyager's shared ScreenModelStore object, the same instance for every call.
 */
package com.telravo.app.features.group.members

import cafe.adriel.voyager.core.model.ScreenModelStore

internal fun rememberScreenModelStore(key: String): ScreenModelStore = ScreenModelStore
