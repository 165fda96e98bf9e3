/*
 * Runs the user and group fetches concurrently and writes each result and its loaded flag into
 * Compose state. It returns whether both fetches failed.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.NumberMallItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * 并发加载个人靓号和群号数据，互不阻塞。
 * 只有两者都失败才返回 true（视为真正加载失败），否则更新成功的那部分。
 */
internal suspend fun CoroutineScope.loadNumberMallItems(
    userItems: MutableState<List<NumberMallItem>>,
    userItemsLoaded: MutableState<Boolean>,
    groupItems: MutableState<List<NumberMallItem>>,
    groupItemsLoaded: MutableState<Boolean>,
): Boolean {
    val userDeferred = async { loadUserItems() }
    val groupDeferred = async { loadGroupItems() }
    // The user result is published before the group fetch is awaited, so it can appear while that
    // fetch is still running.
    val loadedUserItems = userDeferred.await()
    if (loadedUserItems != null) {
        userItems.value = loadedUserItems
    }
    // The flag is set even when the fetch failed and the list stayed unchanged.
    userItemsLoaded.value = true
    val loadedGroupItems = groupDeferred.await()
    if (loadedGroupItems != null) {
        groupItems.value = loadedGroupItems
    }
    groupItemsLoaded.value = true
    // For example, a null user result with a group list gives false, and only two nulls give true.
    val bothFailed = loadedUserItems == null && loadedGroupItems == null
    return bothFailed
}
