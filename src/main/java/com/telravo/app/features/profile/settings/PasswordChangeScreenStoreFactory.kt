package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModelStore

/** rememberScreenModel 使用的 ScreenModelStore 提供者，始终返回全局 store。 */
val PasswordChangeScreenStoreFactory: (String) -> ScreenModelStore =
    { ScreenModelStore }
