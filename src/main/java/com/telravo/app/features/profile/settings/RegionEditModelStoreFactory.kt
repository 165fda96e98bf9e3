package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * RegionEditScreen 中 rememberScreenModel 使用的 ScreenModelStore 提供函数，
 * 忽略传入的 key，始终返回全局 ScreenModelStore。
 */
internal object RegionEditModelStoreFactory : (String) -> ScreenModelStore {
    /**
     * ScreenModelStore here is an object, so every key shares one instance.
     */
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
