package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModelStore

// Every screen model key resolves to the shared Voyager store.
private val ScreenModelStoreFactory: (String) -> ScreenModelStore = { ScreenModelStore }
