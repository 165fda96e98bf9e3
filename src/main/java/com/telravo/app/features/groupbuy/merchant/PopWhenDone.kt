/*
 * Goes back once a done flag is true, through a one-time suspend check or a composable effect.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

import com.telravo.app.core.navigation.AppNavigator

/**
 * done=true 后返回上一页。
 */
internal suspend fun popWhenDone(done: State<Boolean>) {
    if (done.value) {
        AppNavigator.pop()
    }
}

/**
 * 当 flag 置 true 时返回上一页。
 */
@Composable
internal fun PopWhenDone(done: State<Boolean>) {
    // Restarts whenever the flag changes and pops only on true.
    LaunchedEffect(done.value) {
        if (done.value) AppNavigator.pop()
    }
}
