/*
 * Maps any string key to the single global Voyager ScreenModelStore, ignoring the key.
 */
package com.telravo.app.features.airole.edit

import cafe.adriel.voyager.core.model.ScreenModelStore

/** 任意 key 均返回全局 ScreenModelStore */
object AssetPickerModelStoreProvider : (String) -> ScreenModelStore {

    override fun invoke(it: String): ScreenModelStore = ScreenModelStore
}
