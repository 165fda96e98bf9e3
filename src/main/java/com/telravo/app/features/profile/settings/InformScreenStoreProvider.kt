package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * 提供 ScreenModelStore 实例（任意 key 均返回全局单例）
 */
val InformScreenStoreProvider: (String) -> ScreenModelStore = { _: String -> ScreenModelStore }
