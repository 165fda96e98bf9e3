/*
 * Backs the merchant withdrawals screen: wallet info, status-filtered paged withdrawal records and
 * withdrawal submission, all exposed as read-only StateFlows. Construction checks the session
 * once; a valid session triggers refresh, which loads the wallet and the first record page in
 * parallel coroutines. Record loads share page, loadJob and loadSeq, so only the newest request
 * may write list state or clear the loading flags. A successful submit reloads both wallet and
 * records. Every failure first goes through handleExpired; other errors become error text or a
 * toast.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantWalletInfo
import com.telravo.app.api.model.GroupBuyMerchantWithdraw
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 提现记录：钱包信息 + 按状态筛选的分页提现记录（20 条/页）+ 申请提现。
 */
class GroupBuyMerchantWithdrawalsScreenModel : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyMerchantWithdrawals"
        /**
         * Sent as pageSize; whether another page exists comes from the server's hasMore, not from
         * counting returned items.
         */
        private const val PAGE_SIZE = 20
    }

    // ────────── 钱包块 ──────────

    /** 钱包信息；null=未加载。 */
    private val _walletInfo = MutableStateFlow<GroupBuyMerchantWalletInfo?>(null)
    val walletInfo: StateFlow<GroupBuyMerchantWalletInfo?> = _walletInfo.asStateFlow()

    /** 钱包接口是否加载中。 */
    private val _walletLoading = MutableStateFlow(false)
    val walletLoading: StateFlow<Boolean> = _walletLoading.asStateFlow()

    /** 钱包接口错误文案；空串=正常。 */
    private val _walletError = MutableStateFlow("")
    val walletError: StateFlow<String> = _walletError.asStateFlow()

    // ────────── 列表 + Tab ──────────

    /** 当前 Tab 的分页列表。 */
    private val _records = MutableStateFlow<List<GroupBuyMerchantWithdraw>>(emptyList())
    val records: StateFlow<List<GroupBuyMerchantWithdraw>> = _records.asStateFlow()

    /** 当前 Tab 总数。 */
    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    /** 首载/切 Tab 加载中。 */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 加载更多中。 */
    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    /** 还有下一页。 */
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 当前 Tab 状态筛选（null=全部）。 */
    private val _statusFilter = MutableStateFlow<Int?>(null)
    val statusFilter: StateFlow<Int?> = _statusFilter.asStateFlow()

    /** 列表接口错误文案；空串=正常。 */
    private val _recordsError = MutableStateFlow("")
    val recordsError: StateFlow<String> = _recordsError.asStateFlow()

    /** 首屏记录是否已加载完成（成功或失败），防未加载完先闪空态。 */
    private val _initialized = MutableStateFlow(false)
    val initialized: StateFlow<Boolean> = _initialized.asStateFlow()

    /** 申请提现提交中，防重复提交。 */
    internal val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    /** 会话过期标记。 */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /** 列表加载协程；重置加载时先 cancel 旧作业。 */
    private var loadJob: Job? = null

    /** 当前分页页码（1-based）；重置回首页、loadMore +1。 */
    private var page = 1

    /**
     * 列表加载世代号：每发起一次 loadRecords 自增。响应先比对世代、不匹配即丢弃，叠加
     * [loadJob] 的 cancel，防止响应乱序串页。
     */
    private var loadSeq = 0

    init {
        // 会话无效直接标记过期；否则拉钱包 + 首页记录。
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            // Marked initialized even though nothing loads, so the UI leaves its first-load state
            // and can show the expired state.
            _initialized.value = true
        } else {
            refresh()
        }
    }

    /** 钱包 + 当前 Tab 首页双刷。 */
    fun refresh() {
        loadWallet()
        reloadRecords()
    }

    /** Tab 切换：记新状态筛选并重置首页（全量替换列表）。 */
    fun onStatusChange(value: Int?) {
        // Re-selecting the active tab returns here without starting a reload.
        if (_statusFilter.value == value) return
        _statusFilter.value = value
        reloadRecords()
    }

    /** 加载更多：下一页（已有下一页且未在 loading 才启动，防快速 loadMore 双触发）。 */
    fun loadMore() {
        // Blocking during a reset matters because a loadMore would take a newer loadSeq, and the
        // reset's response would then be discarded as stale.
        if (!_hasMore.value || _loadingMore.value || _loading.value) return
        page++
        loadRecords(reset = false)
    }

    /** 重置首页记录（page=1）并全量替换列表。 */
    internal fun reloadRecords() {
        // The page must be reset before loadRecords, because loadRecords snapshots it.
        page = 1
        loadRecords(reset = true)
    }

    /**
     * 加载钱包信息；失败只记错误文案，不弹 toast。
     */
    internal fun loadWallet() {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            return
        }
        // Set before launching so the UI sees loading at once; finally clears it on success, error
        // or cancellation.
        _walletLoading.value = true
        screenModelScope.launch {
            try {
                _walletInfo.value = GroupBuyMerchantApi.getWallet()
                _walletError.value = ""
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not reported as a load
                // error.
                throw e
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _walletError.value = gbMerchantErrorText(e)
                    AppLogger.w(TAG) { "加载提现钱包失败: ${e.message}" }
                }
            } finally {
                _walletLoading.value = false
            }
        }
    }

    /**
     * 加载提现记录页。[reset]=true：首载/切 Tab —— 先取消旧作业+置 loading、页码已由调用方重置为 1、
     * 响应到达即全量替换；[reset]=false：loadMore —— 响应到达即 append，不抬 [loading]。
     * 所有路径用世代 [loadSeq] 兜底防响应乱序串页。
     */
    private fun loadRecords(reset: Boolean) {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _initialized.value = true
            return
        }
        if (reset) {
            // Only resets cancel the previous job; a loadMore never cancels, but still replaces
            // the loadJob reference.
            loadJob?.cancel()
            _loading.value = true
        } else {
            _loadingMore.value = true
        }
        _recordsError.value = ""
        // The page is captured now so a later page++ or rollback cannot change this request.
        val currentPage = page
        // Example: the first load takes gen 1, then a tab switch takes gen 2; if gen 1's response
        // still arrives, 1 != 2 and it is dropped.
        val gen = ++loadSeq
        loadJob = screenModelScope.launch {
            try {
                val result = GroupBuyMerchantApi.listWithdraws(
                    status = _statusFilter.value,
                    page = currentPage,
                    pageSize = PAGE_SIZE,
                )
                if (gen != loadSeq) return@launch // 被更新的 loadRecords 取代，丢弃
                _total.value = result.total
                // Example: 20 records shown and page 2 returns 20 more, so append gives 40; a
                // reset replaces the list with page 1 only.
                _records.value = if (reset) result.list else _records.value + result.list
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A stale failure is ignored entirely, including expiry handling and page
                // rollback.
                if (gen != loadSeq) return@launch
                if (!handleExpired(e)) {
                    // loadMore 失败回退页码，重试时请求同一下页；reset 无页码可回退。
                    if (!reset) page = (page - 1).coerceAtLeast(1)
                    _recordsError.value = gbMerchantErrorText(e)
                    AppLogger.w(TAG) { "加载提现记录失败: ${e.message}" }
                }
            } finally {
                // Without this check, a superseded or cancelled job's finally would clear loading
                // while the newer request is still running.
                if (gen == loadSeq) {
                    _loading.value = false
                    _loadingMore.value = false
                    _initialized.value = true
                }
            }
        }
    }

    /**
     * 申请提现。
     * 成功：toast「提现申请已提交，等待平台审核」→ 回调 [onSuccess] + 双刷提现页。
     * @param amountCents 提现金额（分）
     */
    fun submit(
        amountCents: Long,
        accountType: Int,
        accountName: String,
        accountNo: String,
        bankName: String,
        remark: String,
        onSuccess: () -> Unit,
    ) {
        // This guard plus the flag stops a double tap from sending two applications.
        if (_submitting.value) return
        _submitting.value = true
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.applyWithdraw(
                    amountCents = amountCents,
                    accountType = accountType,
                    accountName = accountName,
                    accountNo = accountNo,
                    bankName = bankName,
                    remark = remark,
                )
                AppToast.show("提现申请已提交，等待平台审核")
                // onSuccess runs before the reloads. Each reload launches its own coroutine, so
                // submitting is cleared without waiting for them.
                onSuccess()
                loadWallet()
                reloadRecords()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    // Unlike loads, a submit failure shows a toast and leaves no persistent error
                    // text.
                    AppToast.show(gbMerchantErrorText(e))
                    AppLogger.w(TAG) { "申请提现失败: ${e.message}" }
                }
            } finally {
                _submitting.value = false
            }
        }
    }

    /** 会话过期异常或 401 → 置 [expired]，返回 true = 已处理。 */
    internal fun handleExpired(e: Throwable): Boolean {
        // Expiry is either the session-expired exception or an ApiException with HTTP status 401.
        val expiredFlag = e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
        if (expiredFlag) {
            _expired.value = true
        }
        // A true result tells callers to skip their own error text and logging.
        return expiredFlag
    }
}
