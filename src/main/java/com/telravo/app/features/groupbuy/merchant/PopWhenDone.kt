package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State

import com.telravo.app.core.navigation.AppNavigator

/**
 * done=true 后返回上一页。
 */
internal suspend fun popWhenDone(done: State<Boolean>) {
    // Checked once per call; a false value leaves navigation untouched.
    if (done.value) {
        AppNavigator.pop()
    }
}
