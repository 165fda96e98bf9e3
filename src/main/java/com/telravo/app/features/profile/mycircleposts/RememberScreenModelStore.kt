/*
 * Returns the single global ScreenModelStore for any key; the key goes unused.
 */
package com.telravo.app.features.profile.mycircleposts

import cafe.adriel.voyager.core.model.ScreenModelStore

private object RememberScreenModelStore : (String) -> ScreenModelStore {
    override fun invoke(screenModelKey: String): ScreenModelStore = ScreenModelStore
}
