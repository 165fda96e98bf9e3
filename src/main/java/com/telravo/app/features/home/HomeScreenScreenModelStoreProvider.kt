package com.telravo.app.features.home

import cafe.adriel.voyager.core.model.ScreenModelStore

// rememberScreenModel 使用的存储提供者：无论键为何，始终返回全局 ScreenModelStore。
private val HomeScreenScreenModelStoreProvider: (String) -> ScreenModelStore = { ScreenModelStore }
