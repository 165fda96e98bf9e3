/*
 * Runs a merchant's voucher redemption screen. A typed code or a scanned token is looked up for a
 * preview, verify() confirms that preview with a request id, and the result can then be revoked or
 * printed as a receipt. Each action clears old messages, launches a coroutine in screenModelScope
 * and publishes its outcome through the StateFlows. Session failures set expired instead of an
 * error text. query() stores the code or token that verify() sends back, and verify() stores the
 * orderId that printReceipt() needs, so calls go query, then verify, then print or revoke; reset()
 * clears this chain.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantVerifyResult
import com.telravo.app.api.model.GroupBuyMerchantVerifyStats
import com.telravo.app.api.model.GroupBuyMerchantVoucherPreview
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.PlatformReceiptPrinter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

/**
 * 扫码核销 / 输入核销码。流程：查询(预览) → 确认核销(携带 requestId) → 结果。
 * 会话失效时置 expired，由调用方处理。
 *
 * 防重复核销：查询到可核销的券时生成 requestId，同一张券重试核销时复用它。
 * 核销请求返回、重新查询或换券（reset）时清空，下一张券重新生成。
 */
class GroupBuyMerchantVerifyScreenModel : ScreenModel {
    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()
    internal val _preview = MutableStateFlow<GroupBuyMerchantVoucherPreview?>(null)
    val preview: StateFlow<GroupBuyMerchantVoucherPreview?> = _preview.asStateFlow()
    internal val _querying = MutableStateFlow(false)
    val querying: StateFlow<Boolean> = _querying.asStateFlow()
    private val _verifying = MutableStateFlow(false)
    val verifying: StateFlow<Boolean> = _verifying.asStateFlow()
    internal val _result = MutableStateFlow<GroupBuyMerchantVerifyResult?>(null)
    val result: StateFlow<GroupBuyMerchantVerifyResult?> = _result.asStateFlow()
    // 打印小票状态：防止重复打印
    internal val _printing = MutableStateFlow(false)
    val printing: StateFlow<Boolean> = _printing.asStateFlow()
    private val _stats = MutableStateFlow<GroupBuyMerchantVerifyStats?>(null)
    val stats: StateFlow<GroupBuyMerchantVerifyStats?> = _stats.asStateFlow()
    internal val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()
    // 提示信息（撤销申请已提交、打印面板已打开等），与 _error 分开
    internal val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()
    // 核销后发起撤销申请时的原因
    internal val _revokeReason = MutableStateFlow("")
    val revokeReason: StateFlow<String> = _revokeReason.asStateFlow()
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()
    // 防重复核销：同一张券重试核销时复用同一 requestId；核销返回、重新查询或换券时清空
    internal var requestId: String = ""
    // 上次查询的原文（qrToken 或券码之一），核销时回传
    private var queryQrToken: String = ""
    private var queryCode: String = ""
    // 上次核销成功的 orderId，供 printReceipt 拉取订单详情用
    private var lastOrderId: String = ""

    init {
        // With an invalid session the model starts as expired and never loads stats; otherwise
        // stats load as soon as the model is created.
        if (!GroupBuyMerchantSession.isValid()) _expired.value = true else loadStats()
    }

    /** 输入券码：去除首尾空白并限制长度，同时清空错误提示 */
    fun onCodeChange(value: String) {
        // The cap applies after trimming, so a 70-character entry with surrounding spaces keeps
        // its first 64 non-edge characters.
        _code.value = value.trim().take(64)
        _error.value = ""
    }

    fun queryByCode() {
        val c = _code.value.trim()
        if (c.isBlank()) {
            _error.value = "请输入券码"
            return
        }
        query(code = c, qrToken = "")
    }

    /** 扫码串必须以 GB1. 开头才走查询预览，否则提示非本业务二维码 */
    fun queryByQr(raw: String) {
        val token = raw.trim()
        // The prefix check is case-sensitive, and the debug log prints only the length, never the
        // scanned content.
        if (!token.startsWith("GB1.")) {
            _error.value = "这不是团购券二维码"
            if (AppConfig.App.debug) println("🟡 [$TAG] 扫码内容不是 GB1. 前缀，长度=${token.length}")
            return
        }
        // The code is passed empty, so query() sends null for it and only the token reaches the
        // API.
        query(code = "", qrToken = token)
    }

    private fun query(code: String, qrToken: String) {
        // A second query while one is running is dropped, not queued.
        if (_querying.value) return
        _querying.value = true
        _error.value = ""
        _notice.value = ""
        _result.value = null
        _preview.value = null  // 进入新券查询，立即清空旧预览避免误核销
        // Clearing requestId and storing the raw code and token before launching means verify()
        // always sends back exactly what this lookup used.
        requestId = ""
        queryCode = code
        queryQrToken = qrToken
        screenModelScope.launch {
            runCatching {
                // ifBlank turns the empty value into null, so these callers send exactly one of
                // the two fields.
                GroupBuyMerchantApi.queryVoucher(
                    code = code.ifBlank { null },
                    qrToken = qrToken.ifBlank { null },
                )
            }.onSuccess { p ->
                if (p == null) {
                    _error.value = "未查询到该券"
                } else {
                    _preview.value = p
                    // 仅可核销的券才生成 requestId
                    if (p.usable) requestId = GroupBuyMerchantApi.newRequestId()
                }
            }.onFailure {
                // return@onFailure leaves only this lambda, so _querying is still reset below even
                // when the session has expired.
                if (handleExpired(it)) return@onFailure
                _error.value = gbMerchantErrorText(it)
                if (AppConfig.App.debug) println("🟡 [$TAG] 查询券码失败: ${it.message}")
            }
            _querying.value = false
        }
    }

    fun verify() {
        // With no preview, for example after a failed lookup, a completed verify or a reset, this
        // call does nothing.
        val p = _preview.value ?: return
        if (_verifying.value) return
        if (!p.usable) {
            _error.value = p.unusableReason.ifBlank { "该券暂不可核销" }
            return
        }
        // 查询时已为可核销的券生成 requestId；未生成时此处兜底
        if (requestId.isBlank()) requestId = GroupBuyMerchantApi.newRequestId()
        _verifying.value = true
        _error.value = ""
        screenModelScope.launch {
            runCatching {
                GroupBuyMerchantApi.verify(
                    voucherCode = if (queryQrToken.isBlank()) queryCode else "",
                    qrToken = queryQrToken,
                    verifyUses = 1,
                    requestId = requestId,
                )
            }.onSuccess { r ->
                if (r == null) {
                    _error.value = "核销失败：服务端未返回结果，请刷新记录确认"
                } else {
                    // orderId 取自查询预览，供 printReceipt 拉订单详情用
                    lastOrderId = p.orderId
                    _result.value = r
                    // Clearing the preview makes a repeated verify() return early, so the same
                    // preview cannot be redeemed twice from this screen.
                    _preview.value = null
                }
                // 服务端已返回（无论是否有结果）即丢弃 requestId，下一次核销重新生成
                requestId = ""
                // Stats reload after every server reply, including one that carried no result.
                loadStats()
            }.onFailure {
                if (handleExpired(it)) return@onFailure
                _error.value = gbMerchantErrorText(it)
                // 请求异常时保留 requestId，重试时复用
                if (AppConfig.App.debug) println("🟡 [$TAG] 核销失败: ${it.message}")
            }
            // Runs on every path, expiry included, so the confirm action becomes usable again.
            _verifying.value = false
        }
    }

    fun onRevokeReasonChange(value: String) {
        // Only the length is capped here; trimming happens in applyRevoke, so "  a " is checked as
        // "a" and rejected as too short.
        _revokeReason.value = value.take(255)
    }

    fun applyRevoke() {
        val r = _result.value ?: return
        val reason = _revokeReason.value.trim()
        // verifyId 为空时无法提交撤销申请，提前拦下
        if (r.verifyId.isBlank()) {
            _error.value = "申请失败：缺少核销单号"
            return
        }
        // length counts characters, so a two-character Chinese reason passes.
        if (reason.length < 2) {
            _error.value = "请填写至少 2 个字的撤销原因"
            return
        }
        screenModelScope.launch {
            runCatching {
                GroupBuyMerchantApi.applyVerifyRevoke(verifyId = r.verifyId, reason = reason)
            }.onSuccess {
                _notice.value = "撤销申请已提交，审核结果可在核销记录中查看"
                // Clearing the result makes later applyRevoke calls return early; lastOrderId is
                // left as it is, so the receipt can still be printed.
                _result.value = null
                _revokeReason.value = ""
                loadStats()
            }.onFailure {
                if (handleExpired(it)) return@onFailure
                _error.value = gbMerchantErrorText(it)
                if (AppConfig.App.debug) println("🟡 [$TAG] 提交撤销申请失败: ${it.message}")
            }
        }
    }

    /**
     * Busy flags, stats and expired are not touched here; only the user-facing state and the
     * cached lookup data are cleared.
     */
    fun reset() {
        _preview.value = null
        _result.value = null
        _code.value = ""
        _error.value = ""
        _notice.value = ""
        _revokeReason.value = ""
        // 换券/重置时一并清空 requestId 与查询缓存，下一张券重新生成
        requestId = ""
        queryQrToken = ""
        queryCode = ""
        // 重置后 lastOrderId 归零，需下次核销成功后才能打印
        lastOrderId = ""
    }

    /** 按上次核销的订单号拉详情，构建小票 HTML 并交给系统打印 */
    fun printReceipt() {
        if (_printing.value) return
        // The order id is read before launching, so a reset during printing does not change which
        // order is fetched.
        val orderId = lastOrderId
        if (orderId.isBlank()) {
            _error.value = "打印失败：缺少订单信息，请到订单详情打印"
            return
        }
        _printing.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val detail = GroupBuyMerchantApi.getOrder(orderId)
                val order = detail?.order
                if (detail == null || order == null) {
                    _error.value = "打印失败：订单不存在"
                    // return@launch still runs the finally block, so _printing is cleared.
                    return@launch
                }
                val html = buildGroupBuyMerchantReceiptHtml(
                    shopName = GroupBuyMerchantSession.merchantName(),
                    order = order,
                    vouchers = detail.vouchers,
                    verifyRecords = detail.verifyRecords,
                )
                // The job name uses orderNo and falls back to orderId when orderNo is blank; a
                // false return means the platform offered no print support.
                if (PlatformReceiptPrinter.print(html, jobName = "团购小票-${order.orderNo.ifBlank { order.orderId }}")) {
                    _notice.value = "已打开打印面板，请选择小票打印机"
                } else {
                    _error.value = "打印失败：当前设备不支持系统打印"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 打印小票失败: ${e.message}")
            } finally {
                _printing.value = false
            }
        }
    }

    /**
     * Roles are compared exactly; any other value, an empty one included, denies revoking.
     */
    fun canRevoke(): Boolean {
        val role = GroupBuyMerchantSession.role()
        return role == "owner" || role == "manager"
    }

    internal fun loadStats() {
        // Each call starts an independent request, so when several overlap, the last one to finish
        // sets _stats.
        screenModelScope.launch {
            runCatching { GroupBuyMerchantApi.getVerifyStats() }
                .onSuccess { _stats.value = it }
                .onFailure { if (!handleExpired(it)) if (AppConfig.App.debug) println("🟡 [$TAG] 加载核销统计失败: ${it.message}") }
        }
    }

    internal fun handleExpired(e: Throwable): Boolean {
        // Either the dedicated session exception or an ApiException with code 401 counts as
        // expiry; anything else returns false and the caller shows its error text.
        if (e is GroupBuyMerchantSessionExpiredException || (e is ApiException && e.code == 401)) {
            _expired.value = true
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "GroupBuyMerchantVerify"
    }
}
