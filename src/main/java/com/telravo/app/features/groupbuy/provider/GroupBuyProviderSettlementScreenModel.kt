/*
 * Holds the settlement account screen's state as separate StateFlows: the fetched account, status
 * flags, a notice, five form fields and a form error. Creating the model immediately starts load
 * on screenModelScope. Field setters clean up input, and submit checks the form locally, sends the
 * change request in a coroutine, then refetches the account whether the request succeeded or not.
 * Every network path first passes failures to handleExpired, so an expired session sets expired
 * instead of showing error text.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderSettlementInfo
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 提现账户 ScreenModel。
 *
 * 职责：
 * - [load]：拉取提现账户
 * - 表单输入：开户银行 / 支行 / 收款户名 / 收款账号 / 备注
 * - [submit]：客户端校验 → 提交修改申请 → 清空表单 + notice，重新拉取账户
 */
class GroupBuyProviderSettlementScreenModel : ScreenModel {

    private val _info = MutableStateFlow<GroupBuyProviderSettlementInfo?>(null)
    val info: StateFlow<GroupBuyProviderSettlementInfo?> = _info.asStateFlow()

    /**
     * Starts true because init calls load straight away, so the first frame already shows loading.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    /**
     * 登录态已失效：把 API 层抛出的 [GroupBuyProviderSessionExpiredException]（或 401）接住并置位。
     */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    // 表单字段（独立 StateFlow，便于 UI 细粒度订阅）
    private val _bankName = MutableStateFlow("")
    val bankName: StateFlow<String> = _bankName.asStateFlow()

    private val _branch = MutableStateFlow("")
    val branch: StateFlow<String> = _branch.asStateFlow()

    private val _accountName = MutableStateFlow("")
    val accountName: StateFlow<String> = _accountName.asStateFlow()

    private val _accountNo = MutableStateFlow("")
    val accountNo: StateFlow<String> = _accountNo.asStateFlow()

    private val _remark = MutableStateFlow("")
    val remark: StateFlow<String> = _remark.asStateFlow()

    /** 表单提交前的字段级校验错误 */
    private val _formError = MutableStateFlow("")
    val formError: StateFlow<String> = _formError.asStateFlow()

    init { load() }

    fun load() {
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                _info.value = GroupBuyProviderApi.getSettlementAccount()
            } catch (e: Throwable) {
                // On an expired session the error text stays empty, and finally still clears
                // loading.
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] " + "加载提现账户失败: ${e.message}")
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Each setter caps length before storing and clears any earlier form error, so the message
     * disappears as soon as the user edits.
     */
    fun onBankNameChange(value: String) { _bankName.value = value.take(128); _formError.value = "" }
    fun onBranchChange(value: String) { _branch.value = value.take(128); _formError.value = "" }
    fun onAccountNameChange(value: String) { _accountName.value = value.take(64); _formError.value = "" }
    /**
     * Non-digits are dropped before the cap, so "6222 0202-1234" is stored as "622202021234".
     */
    fun onAccountNoChange(value: String) { _accountNo.value = value.filter { it.isDigit() }.take(32); _formError.value = "" }
    fun onRemarkChange(value: String) { _remark.value = value.take(255); _formError.value = "" }

    fun submit() {
        // Together with setting _submitting before launch, this makes a second tap ignored while a
        // request is still running.
        if (_submitting.value) return
        // 先做客户端校验；不通过直接返回（不调用接口）
        val bn = _bankName.value.trim()
        val an = _accountName.value.trim()
        val ano = _accountNo.value.trim()
        // Checks run in order and the first failure wins: bank "中" with account "123" shows only
        // the bank message. Branch and remark are never validated.
        val clientErr = when {
            bn.length < 2 -> "请填写开户银行（2 个字以上）"
            an.length < 2 -> "请填写收款户名（2 个字以上）"
            // The setter already keeps only up to 32 digits, so in practice this rejects fewer
            // than 8, for example a 7-digit number.
            ano.length !in 8..32 -> "收款账号需为 8-32 位数字"
            else -> ""
        }
        if (clientErr.isNotEmpty()) {
            _formError.value = clientErr
            return
        }

        _submitting.value = true
        _error.value = ""
        _notice.value = ""
        _formError.value = ""
        screenModelScope.launch {
            try {
                // Bank, name and number are the trimmed values validated above, while branch and
                // remark are read when the coroutine runs.
                GroupBuyProviderApi.submitSettlementChange(
                    bankName = bn,
                    branch = _branch.value.trim(),
                    accountName = an,
                    accountNo = ano,
                    remark = _remark.value.trim()
                )
                // 清空表单并给出提示
                _notice.value = "修改申请已提交，等待平台审核"
                // The form is cleared only on success; on failure the inputs stay so the user can
                // retry.
                _bankName.value = ""
                _branch.value = ""
                _accountName.value = ""
                _accountNo.value = ""
                _remark.value = ""
                // 重新拉取账户
                refreshInfo()
            } catch (e: Throwable) {
                // An expired session skips both the error text and the refresh.
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] " + "提交提现账户修改申请失败: ${e.message}")
                // 失败时也刷新账户
                refreshInfo()
            } finally {
                // Runs even after the early return for an expired session, so the button is never
                // left stuck.
                _submitting.value = false
            }
        }
    }

    /**
     * 静默刷新 [_info]，不影响 loading / error 状态。
     *
     * 区别于 [load]：不切 [_loading]，调用方决定是否在调用前后做其他 UI 处理。
     * 失败仅打印日志不抛出。
     */
    private suspend fun refreshInfo() {
        try {
            // On failure _info keeps its previous value.
            _info.value = GroupBuyProviderApi.getSettlementAccount()
        } catch (e: Throwable) {
            if (handleExpired(e)) return
            if (AppConfig.App.debug) println("🟡 [$TAG] " + "刷新提现账户失败: ${e.message}")
        }
    }

    /**
     * 统一识别登录态失效：置 [_expired] 后返回 true，调用方应直接 return。
     */
    private fun handleExpired(e: Throwable): Boolean =
        if (e is GroupBuyProviderSessionExpiredException || (e as? ApiException)?.code == 401) {
            // Matches the session exception or an ApiException with code 401; the flag is only
            // ever set to true here and nothing shown resets it.
            _expired.value = true
            true
        } else false

    companion object {
        /**
         * Used only as the prefix of debug log lines.
         */
        private const val TAG = "GBProviderSettlement"
    }
}
