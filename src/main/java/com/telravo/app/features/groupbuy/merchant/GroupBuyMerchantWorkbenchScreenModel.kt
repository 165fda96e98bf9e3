/*
 * Loads a group-buy merchant's workbench data and exposes it as read-only StateFlows for a screen
 * to observe. One coroutine launched by load fetches the merchant profile first, and that result
 * decides what follows: an apply prompt, or the dashboard, pending refund count and today's verify
 * records, depending on role. Each card's request has its own try/catch, so one failure does not
 * stop the others. Any session-expiry error flips expired and stops the rest. onBecomeTop reloads
 * on return and wipes stale data if the active session changed.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantDashboard
import com.telravo.app.api.model.GroupBuyMerchantMe
import com.telravo.app.api.model.GroupBuyMerchantVerifyRecord
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商户工作台 State-VM：各卡数据分别容错（单卡失败不中断其余加载）。
 */
class GroupBuyMerchantWorkbenchScreenModel : ScreenModel {
    /**
     * Starts true so the screen shows loading before init's first load finishes; init resets it
     * when there is no valid session.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _me = MutableStateFlow<GroupBuyMerchantMe?>(null)
    val me: StateFlow<GroupBuyMerchantMe?> = _me.asStateFlow()

    private val _dashboard = MutableStateFlow<GroupBuyMerchantDashboard?>(null)
    val dashboard: StateFlow<GroupBuyMerchantDashboard?> = _dashboard.asStateFlow()

    /** 待处理退款数（状态 10、20 的 total） */
    private val _pendingRefunds = MutableStateFlow(0L)
    val pendingRefunds: StateFlow<Long> = _pendingRefunds.asStateFlow()

    /** 今日核销最近流水 + total */
    private val _todayRecords = MutableStateFlow<List<GroupBuyMerchantVerifyRecord>>(emptyList())
    val todayRecords: StateFlow<List<GroupBuyMerchantVerifyRecord>> = _todayRecords.asStateFlow()
    private val _todayRecordTotal = MutableStateFlow(0L)
    val todayRecordTotal: StateFlow<Long> = _todayRecordTotal.asStateFlow()

    /**
     * Set true only when the fetched audit status is anything other than 30.
     */
    private val _needApply = MutableStateFlow(false)
    val needApply: StateFlow<Boolean> = _needApply.asStateFlow()

    /** 页面级错误；空 = 无错误 */
    private val _loadError = MutableStateFlow("")
    val loadError: StateFlow<String> = _loadError.asStateFlow()

    /** 会话过期 */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * Session id the shown data belongs to, compared in onBecomeTop to detect an account switch.
     */
    private var loadedSessionId: String? = null
    private var topSeen = false

    /**
     * Runs once per model; this is the first load, which is why onBecomeTop's first call does not
     * reload.
     */
    init {
        // 未登录时不发请求，直接置为过期。
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
        } else {
            load()
        }
    }

    /**
     * The first call only records the session id, since init already loaded. Every later call
     * reloads unless a load is still running.
     */
    fun onBecomeTop() {
        if (!topSeen) {
            topSeen = true
            loadedSessionId = GroupBuyMerchantSession.activeSession()?.id
            return
        }
        if (_loading.value) return
        val sid = GroupBuyMerchantSession.activeSession()?.id
        // Clearing first keeps the previous merchant's cards from showing while the new session
        // loads.
        if (sid != loadedSessionId) {
            loadedSessionId = sid
            // 会话已切换：先清空旧数据再重新加载
            _me.value = null
            _dashboard.value = null
            _pendingRefunds.value = 0L
            _todayRecords.value = emptyList()
            _todayRecordTotal.value = 0L
            _needApply.value = false
        }
        load()
    }

    fun load() {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            return
        }
        // The previous page error is cleared, so the UI keeps only errors from this run.
        _loading.value = true
        _loadError.value = ""
        screenModelScope.launch {
            try {
                // 1. 商户信息 —— 用于 needApply / 角色
                val me = GroupBuyMerchantApi.getMe()
                _me.value = me
                // Falls back from the merchant's status to the top-level one, then to 0. A null
                // profile gives 0, which leads to the apply branch.
                val auditStatus = me?.merchant?.auditStatus ?: me?.auditStatus ?: 0
                if (auditStatus == 30) {
                    _needApply.value = false
                    // The profile's account role is used first, and the stored session role only
                    // when the profile has none.
                    val role = me?.account?.role ?: GroupBuyMerchantSession.role()
                    // 2. 看板角色才拉看板与待处理退款数
                    if (role in DASHBOARD_ROLES) {
                        // A dashboard failure sets the page error but still lets the refund and
                        // verify requests run.
                        try {
                            _dashboard.value = GroupBuyMerchantApi.getDashboard()
                        } catch (e: Throwable) {
                            if (handleExpired(e)) return@launch
                            _loadError.value = gbMerchantErrorText(e)
                            if (AppConfig.App.debug) println("🟡 [GroupBuyMerchantWorkbench] 加载看板失败: ${e.message}")
                        }
                        // 3. 待处理退款数 = 状态 10、20 的 total
                        try {
                            // Only the total is read, so one row per page is enough.
                            _pendingRefunds.value =
                                GroupBuyMerchantApi.listRefunds(status = "10,20", page = 1, pageSize = 1).total
                        } catch (e: Throwable) {
                            if (handleExpired(e)) return@launch
                            if (AppConfig.App.debug) println("🟡 [GroupBuyMerchantWorkbench] 加载待处理退款数失败: ${e.message}")
                        }
                    }
                    // 4. 今日核销明细（核销角色）
                    if (role in VERIFY_ROLES) {
                        try {
                            val date = gbMerchantTodayDate()
                            // The list holds at most the five newest rows of today, while total
                            // counts every row of the day.
                            val page = GroupBuyMerchantApi.listVerifyRecords(
                                dateFrom = date, dateTo = date, page = 1, pageSize = 5,
                            )
                            _todayRecords.value = page.list
                            _todayRecordTotal.value = page.total
                        } catch (e: Throwable) {
                            if (handleExpired(e)) return@launch
                            if (AppConfig.App.debug) println("🟡 [GroupBuyMerchantWorkbench] 加载今日核销明细失败: ${e.message}")
                        }
                    }
                } else {
                    _needApply.value = true
                    _dashboard.value = null
                }
            } catch (e: Throwable) {
                // Catches failures of getMe; handleExpired returning true skips the error text,
                // and finally still clears loading.
                if (handleExpired(e)) return@launch
                _loadError.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [GroupBuyMerchantWorkbench] 加载工作台失败: ${e.message}")
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Order matters: the server logout runs before the local session is cleared, then the screen
     * is popped.
     */
    fun logout() {
        screenModelScope.launch {
            GroupBuyMerchantApi.logout()
            GroupBuyMerchantSession.clear()
            AppNavigator.pop()
        }
    }

    /**
     * 会话过期/未登录：置 expired 并返回 true。
     * 仅 GroupBuyMerchantSessionExpiredException / 401 命中；其他异常返回 false。
     */
    private fun handleExpired(e: Throwable): Boolean {
        // Only the merchant expiry exception or an ApiException with code 401 count as expiry. For
        // example, a 500 returns false and the caller shows error text.
        return if (e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
        ) {
            _expired.value = true
            true
        } else false
    }

    companion object {
        private const val TAG = "GroupBuyMerchantWorkbench"
    }
}
