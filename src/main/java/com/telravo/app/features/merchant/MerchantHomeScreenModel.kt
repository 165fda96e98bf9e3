/*
 * Loads the merchant's own profile and then dashboard statistics, and exposes each outcome to the
 * UI as a read-only StateFlow. load fetches the profile and, only when it returns a non-null
 * result, awaits loadStats in the same coroutine, so the loading flag stays true until both calls
 * finish. Profile failures go to error and statistics failures go to statsError, so one can fail
 * while the other still shows data. A session-expired exception from either call sets
 * sessionExpired. refreshStats reruns only the statistics fetch.
 */
package com.telravo.app.features.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.MerchantApi
import com.telravo.app.api.MerchantSessionExpiredException
import com.telravo.app.api.model.MerchantMe
import com.telravo.app.api.model.MerchantStats
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家首页的业务逻辑 ScreenModel。
 *
 * 加载策略：
 *   1. [load] 调用 [MerchantApi.getMe] 拉商家信息（必须）。
 *   2. 成功后**自动衔接** [loadStats] 拉看板统计；统计接口异常与 me 解耦，单独 [statsError]。
 *   3. B 端会话失效 → [sessionExpired] = true。
 *
 * 成员：
 *   - [me] — [MerchantMe] 商家信息；未加载前 null
 *   - [stats] — [MerchantStats] 看板统计；未加载前 null
 *   - [loading] — 加载中标志
 *   - [error] — 信息错误（me）
 *   - [statsError] — 统计加载错误（独立于 me）
 *   - [sessionExpired] — B 端 token 失效
 */
class MerchantHomeScreenModel : ScreenModel {

    /**
     * Stays null until the first successful load; later failures leave the previous value in
     * place.
     */
    private val _me = MutableStateFlow<MerchantMe?>(null)
    val me: StateFlow<MerchantMe?> = _me.asStateFlow()

    private val _stats = MutableStateFlow<MerchantStats?>(null)
    val stats: StateFlow<MerchantStats?> = _stats.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * An empty string means there is no error; each failure branch writes a non-empty message.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _statsError = MutableStateFlow("")
    val statsError: StateFlow<String> = _statsError.asStateFlow()

    /**
     * Nothing in this class sets this back to false once it turns true.
     */
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /** 加载商家信息（me）；成功后衔接加载统计。 */
    fun load() {
        // Drops a second load call while one is still running; refreshStats has no such check.
        if (_loading.value) return
        _loading.value = true
        screenModelScope.launch {
            try {
                val info = MerchantApi.getMe()
                if (info != null) {
                    _me.value = info
                    _error.value = ""
                    // me 加载成功后顺带拉统计（独立故障域，异常不影响 me）
                    loadStats()
                } else {
                    // When getMe returns null, statistics are not requested and me keeps its
                    // previous value.
                    _error.value = "商家信息解析失败，请稍后重试"
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the catch-all Exception branch below cannot
                // swallow it.
                throw e
            } catch (e: MerchantSessionExpiredException) {
                // B 端 token 失效，通知 UI。
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] merchant token 失效，回验证页")
                }
                _sessionExpired.value = true
            } catch (e: ApiException) {
                _error.value = e.serverMessage
            } catch (e: Exception) {
                _error.value = "网络异常，请稍后重试"
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 加载商家信息失败: ${e.message}")
                }
            } finally {
                // This runs after loadStats too, including on cancellation, so the flag never
                // stays stuck at true.
                _loading.value = false
            }
        }
    }

    /**
     * 拉取看板统计卡片。失败不影响 [me]，单独写 [statsError]。
     */
    private suspend fun loadStats() {
        try {
            val s = MerchantApi.getStatsOverview()
            // A null result changes neither stats nor statsError.
            if (s != null) {
                _stats.value = s
                _statsError.value = ""
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope stops the fetch instead of reporting a
            // statistics error.
            throw e
        } catch (e: MerchantSessionExpiredException) {
            // 统计接口的会话失效同样标记为会话过期。
            _sessionExpired.value = true
        } catch (e: ApiException) {
            _statsError.value = e.serverMessage
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 看板统计加载失败（业务码 ${e.code}）: ${e.serverMessage}")
            }
        } catch (e: Exception) {
            _statsError.value = "统计数据加载失败"
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 看板统计加载失败: ${e.message}")
            }
        }
    }

    /** 刷新统计（不重新拉 me）。*/
    fun refreshStats() {
        // This may run alongside load, and both then write the statistics flows.
        screenModelScope.launch {
            loadStats()
        }
    }

    private companion object {
        const val TAG = "MerchantHome"
    }
}
