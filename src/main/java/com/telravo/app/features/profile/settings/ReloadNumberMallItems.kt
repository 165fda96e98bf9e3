/*
 * Reloads both item lists inside a supervisorScope and shows a retry toast only when both fetches
 * fail.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.NumberMallItem
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.supervisorScope

internal suspend fun CoroutineScope.reloadNumberMallItems(
    userItems: MutableState<List<NumberMallItem>>,
    userItemsLoaded: MutableState<Boolean>,
    groupItems: MutableState<List<NumberMallItem>>,
    groupItemsLoaded: MutableState<Boolean>,
) {
    // The loaders started here run as children of the supervisorScope, so one child's failure does
    // not cancel its sibling.
    val bothFailed =
        supervisorScope {
            loadNumberMallItems(
                userItems,   // 传递 State
                userItemsLoaded,
                groupItems,
                groupItemsLoaded
            )
        }
    // One successful fetch suppresses the toast.
    if (bothFailed) {
        AppToast.show("加载失败，请重试")
    }
}
