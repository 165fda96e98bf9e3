/*
 * Loads the merchant statistics overview into observable state, once on creation and again on each
 * load call made while no load is running; failures set error, and an expired session sets
 * sessionExpired.
 */
package com.telravo.app.features.merchant.dashboard

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantStats
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家端「总览」看板 ScreenModel —— 创建时加载一次统计概览，之后可经 [load] 重新加载（loading 期间短路）。
 * 失败只记 [error]；会话失效经 [sessionExpired] 通知宿主。
 */
class MerchantDashboardScreenModel : ScreenModel {

    private val _stats = MutableStateFlow<MerchantStats?>(null)
    val stats: StateFlow<MerchantStats?> = _stats.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    init {
        load()
    }

    fun load() {
        // A call made while one is in flight does nothing rather than queueing.
        if (_loading.value) return
        _loading.value = true
        screenModelScope.launch {
            try {
                merchantCall(
                    what = "加载看板统计",
                    onError = { _error.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.getStatsOverview() }?.let { stats ->
                    _stats.value = stats
                    // A success clears any message left by an earlier failed attempt.
                    _error.value = ""
                }
                // Fallback for a null result with no reported error; once stats from an earlier
                // success exist, this never fires.
                if (_stats.value == null && _error.value.isBlank()) {
                    _error.value = "统计数据加载失败"
                }
            } finally {
                // Runs on exception or cancellation too, so the early-return guard cannot stay
                // stuck.
                _loading.value = false
            }
        }
    }
}
