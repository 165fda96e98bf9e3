/*
 * On page enter, this hands the shared info state straight to reloadInfo.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.RealNameInfo

/**
 * 进入页面时重新拉取实名状态。
 */
internal suspend fun reloadOnEnter(info: MutableState<RealNameInfo>) {
    reloadInfo(info)
}
