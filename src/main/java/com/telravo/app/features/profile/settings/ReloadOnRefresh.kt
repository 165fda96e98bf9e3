/*
 * On refresh, this hands the info state to reloadInfo, the same as the enter path.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.RealNameInfo

/**
 * 刷新时重新拉取实名状态。
 */
internal suspend fun reloadOnRefresh(info: MutableState<RealNameInfo>) {
    reloadInfo(info)
}
