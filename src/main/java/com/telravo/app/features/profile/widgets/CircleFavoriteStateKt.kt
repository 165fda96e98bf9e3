/*
 * Builds a CircleFavoriteState for a composable and backs its collections with Compose snapshot
 * state, so isFavorited reads during composition recompose when refresh or toggle changes them.
 * The state fetches the favorite list once when it enters composition.
 */
@file:JvmName("CircleFavoriteStateKt")

package com.telravo.app.features.profile.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState

/** 创建并自动初始化 [CircleFavoriteState]（首次进入拉取收藏列表） */
@Composable
fun rememberCircleFavoriteState(
    onCountChanged: (postId: String, delta: Int) -> Unit = { _, _ -> },
): CircleFavoriteState {
    val scope = rememberCoroutineScope()
    val favoriteIds = remember { mutableStateListOf<String>() }
    val favoriteItemIds = remember { mutableStateMapOf<String, Long>() }
    val processing = remember { mutableStateMapOf<String, Boolean>() }
    // 始终保持最新的 onCountChanged 引用，避免 state 实例绑定到首次 composition 的旧 lambda
    val currentOnCountChanged = rememberUpdatedState(onCountChanged)
    // The key is only the scope, which stays the same across recompositions, so one instance is
    // reused. The wrapper lambda reads currentOnCountChanged at call time.
    val state = remember(scope) {
        CircleFavoriteState(
            scope = scope,
            favoriteIds = favoriteIds,
            favoriteItemIds = favoriteItemIds,
            processing = processing,
            onCountChanged = { postId, delta ->
                currentOnCountChanged.value.invoke(postId, delta)
            },
        )
    }
    // refresh runs once per state instance when it enters composition, not on every recomposition.
    LaunchedEffect(state) {
        state.refresh()
    }
    return state
}
