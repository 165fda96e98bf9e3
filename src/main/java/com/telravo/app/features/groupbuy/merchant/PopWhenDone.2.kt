package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

import com.telravo.app.core.navigation.AppNavigator

/**
 * 当 flag 置 true 时返回上一页。
 */
@Composable
internal fun PopWhenDone(done: State<Boolean>) {
    // Reruns only when the flag changes, so each switch to true pops once.
    LaunchedEffect(done.value) {
        if (done.value) AppNavigator.pop()
    }
}
