/*
 * Yields a lambda that ignores its String argument and always returns ScreenModelStore.
 */
package com.telravo.app.features.group.management

import cafe.adriel.voyager.core.model.ScreenModelStore

internal val ScreenModelStoreProvider = { _: String -> ScreenModelStore }
