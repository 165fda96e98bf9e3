/*
 * Keeps the signed-in user's merchant record in memory and exposes state flows derived from it.
 * refresh() fetches the record only when logged in, replaces the cached value, then starts or
 * stops merchant notice polling to match the record's notice access. reset() clears the record and
 * resets the notice manager. The derived flows are shared eagerly on a main-thread scope, so each
 * has a current value before anyone collects it, and each falls back to false, "none" or an empty
 * string while the record is null.
 */
package com.telravo.app.features.merchant

import com.telravo.app.api.ShopMerchantApi
import com.telravo.app.api.model.ShopMerchantMine
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * 商家身份全局状态管理器。
 * 结果缓存在内存中，reset() 清空。
 *
 * 入驻状态 status：
 *   "none"     - 无数据时的默认值
 *   "approved" - 已通过
 */
object MerchantIdentityManager {

    private const val TAG = "MerchantIdentity"

    /**
     * SupervisorJob keeps one failed child, such as a refreshAsync launch, from cancelling the
     * scope that the eagerly shared flows run on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _mine = MutableStateFlow<ShopMerchantMine?>(null)
    val mine: StateFlow<ShopMerchantMine?> = _mine.asStateFlow()

    /** 是否已通过入驻审核（status == "approved"） */
    val approved: StateFlow<Boolean> = _mine
        .map { it?.status == "approved" }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** 团购入驻是否已通过（groupbuy.approved） */
    val groupbuyApproved: StateFlow<Boolean> = _mine
        .map { it?.groupbuy?.approved == true }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** 是否展示商家通知入口 */
    val merchantNoticeVisible: StateFlow<Boolean> = _mine
        .map { it?.hasMerchantNoticeAccess == true }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** 是否完成实名认证 */
    val realnameOk: StateFlow<Boolean> = _mine
        .map { it?.isRealname == true }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** 店铺当前状态，无数据时为 "none" */
    val status: StateFlow<String> = _mine
        .map { it?.status ?: "none" }
        .stateIn(scope, SharingStarted.Eagerly, "none")

    /** 驳回原因，无值时为空串 */
    val rejectReason: StateFlow<String> = _mine
        .map { it?.rejectReason ?: "" }
        .stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * 从服务端刷新商家入驻状态。
     * 未登录时清空并返回 false；拉取失败时保留上一次缓存结果并返回 false。
     */
    suspend fun refresh(): Boolean {
        if (!AccountManager.isLoggedIn()) {
            reset()
            return false
        }
        // A null result counts as a failed fetch, and the cache is left as it was, so every
        // derived flow keeps its old value.
        val result = ShopMerchantApi.getMine()
        if (result == null) {
            if (AppConfig.App.debug) {
                AppLogger.w(TAG) { "刷新商家状态失败（保留上一次结果）" }
            }
            return false
        }
        val prev = _mine.value
        // The equality check limits the debug log to records that differ from the cached one.
        if (result != prev && AppConfig.App.debug) {
            AppLogger.i(
                TAG,
                { "商家状态更新：status=${result.status} realname=${result.isRealname} shop=${result.shop?.shopName.orEmpty()}" }
            )
        }
        // This one assignment updates every derived flow together.
        _mine.value = result
        syncNoticePolling(result.hasMerchantNoticeAccess)
        return true
    }

    /**
     * A poller that is already running is not started again, while stop is called whenever access
     * is false.
     */
    private fun syncNoticePolling(noticeAccess: Boolean) {
        if (noticeAccess) {
            if (!MerchantNoticeManager.isRunning()) {
                MerchantNoticeManager.start()
            }
        } else {
            MerchantNoticeManager.stop()
        }
    }

    /** 异步刷新，异常被吞掉不影响调用方 */
    fun refreshAsync() {
        scope.launch { runCatching { refresh() } }
    }

    /**
     * refresh also calls this when the user is logged out, which returns every derived flow to its
     * default.
     */
    fun reset() {
        _mine.value = null
        MerchantNoticeManager.reset()
    }
}
