/*
 * Pops the navigator's top screen only when saved reads true; otherwise it does nothing.
 */
package com.telravo.app.features.shop

import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

/** 保存成功（saved 为 true）后退出编辑页。 */
private suspend fun popIfSaved(
    navigator: Navigator, saved: State<Boolean>,
) {
    if (saved.value) {
        navigator.pop()
    }
}
