/*
 * Runs the merchant's withdrawal form. It loads the wallet overview and any in-progress
 * withdrawal, holds the payment-account fields, and uses combine/stateIn to derive the amount in
 * cents, a submit-enabled flag and a blocking message. Control goes from refresh on init, through
 * field edits, to openConfirmDialog, which opens only when canSubmit is true. submit then sends
 * createWithdraw and, on success, publishes the result, clears the amount and refreshes. _busy is
 * shared by submit and dismissConfirmDialog, so a running request can be neither repeated nor its
 * dialog closed. The two top-level helpers convert between typed yuan text and integer cents for
 * validation and display.
 */
package com.telravo.app.features.merchant.wallet

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantWalletOverview
import com.telravo.app.api.model.MerchantWithdrawResult
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// 金额换算纯函数。

/**
 * 将用户输入的元（字符串，最多两位小数）换算为分（Long）。
 * 例：yuanToCents("12.3") = 1230；yuanToCents("0.05") = 5。
 * 解析失败视为 0。
 */
fun yuanToCents(input: String): Long {
    // Trace: "12.3" gives intPart 12 and fracRaw "3", which becomes "300".take(2) = "30", so the
    // result is 1230. ".5" gives an empty integer part, counted as 0, and a result of 50.
    val s = input.trim()
    if (s.isEmpty()) return 0
    val dot = s.indexOf('.')
    val intPart = (if (dot < 0) s else s.substring(0, dot)).toLongOrNull() ?: 0L
    val fracRaw = if (dot < 0) "" else s.substring(dot + 1)
    // Padding with "00" makes one digit mean tenths. Digits after the second are cut, not rounded:
    // "1.239" gives 123. Only the first dot splits: "1.2.3" takes "2.", which fails to parse as a
    // fraction, so the result is 100.
    val frac = (fracRaw + "00").take(2).toLongOrNull() ?: 0L
    return intPart * 100 + frac
}

/** 把分换算回「元」两位小数的展示串。centsToYuan(1250) = "12.50"。 */
fun centsToYuan(cents: Long): String {
    // The sign is split off so the remainder pads correctly: -5 becomes "0.05" and then "-0.05".
    val neg = cents < 0
    val abs = if (neg) -cents else cents
    val s = "${abs / 100}.${(abs % 100).toString().padStart(2, '0')}"
    return if (neg) "-$s" else s
}

/**
 * 商家端发起提现页状态容器。
 *
 * • 进页加载钱包概览与在途提现单，[refresh] 可重拉。
 * • overview 未到前提交不可用，阻断提示为"正在加载可提现余额…"。
 * • [openConfirmDialog] 弹最终二次确认，[submit] 发起提现。
 */
class MerchantWithdrawScreenModel : ScreenModel {
    private val _overview = MutableStateFlow<MerchantWalletOverview?>(null)
    val overview = _overview.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _loadError = MutableStateFlow("")
    val loadError = _loadError.asStateFlow()

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired = _sessionExpired.asStateFlow()

    /** 当前在途（pending/approved）提现单号，空 = 无在途。 */
    private val _inProgressNo = MutableStateFlow("")
    val inProgressNo = _inProgressNo.asStateFlow()

    // ===== 收款表单 =====
    private val _amountYuan = MutableStateFlow("")
    val amountYuan = _amountYuan.asStateFlow()

    /**
     * Defaults to "bank", the only type for which _formOk requires a bank name.
     */
    private val _accountType = MutableStateFlow("bank")
    val accountType = _accountType.asStateFlow()

    private val _accountName = MutableStateFlow("")
    val accountName = _accountName.asStateFlow()

    private val _accountNo = MutableStateFlow("")
    val accountNo = _accountNo.asStateFlow()

    private val _bankName = MutableStateFlow("")
    val bankName = _bankName.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    /** 提交（最终二次确认下的"发起提现"）失败的具体原因。 */
    private val _submitError = MutableStateFlow("")
    val submitError = _submitError.asStateFlow()

    /** 成功发起后的结果，消费后置 null。 */
    private val _result = MutableStateFlow<MerchantWithdrawResult?>(null)
    val result = _result.asStateFlow()

    /** "最终确认"二次确认弹窗开关；提交成功后收起。 */
    private val _confirmDialog = MutableStateFlow(false)
    val confirmDialog = _confirmDialog.asStateFlow()

    /**
     * Started eagerly so its value can be read in submit without an active collector.
     */
    val amountCents: StateFlow<Long> = _amountYuan
        .map { yuanToCents(it) }
        .stateIn(screenModelScope, SharingStarted.Eagerly, 0L)

    /**
     * Name and account number must be non-blank. A bank name is required only when the type is
     * "bank".
     */
    private val _formOk: StateFlow<Boolean> = combine(
        _accountType,
        _accountName,
        _accountNo,
        _bankName,
    ) { type, name, no, bank ->
        name.isNotBlank() && no.isNotBlank() &&
            (type != "bank" || bank.isNotBlank())
    }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /** 提交可用性：overview 到位 + 未在提交中 + 无未结清欠款 + 无在途 + 金额满足条件 + 收款信息完整。 */
    val canSubmit: StateFlow<Boolean> = combine(
        amountCents,
        _formOk,
        _overview,
        _inProgressNo,
        _busy,
    ) { cents, formOk, ov, inProgress, busy ->
        ov != null && !busy &&
            !ov.hasDebt &&
            inProgress.isBlank() &&
            cents > 0L &&
            cents >= ov.withdrawMinYuan.toLong() * 100 &&
            cents <= ov.withdrawableCents &&
            formOk
    }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    // 顶部阻断提示，优先级：未加载 > 欠款 > 在途 > 金额 > 收款信息缺项；空串表示可提交。
    val blockReason: StateFlow<String> = combine(
        amountCents,
        _formOk,
        _overview,
        _inProgressNo,
    ) { cents, formOk, ov, inProgress ->
        when {
            // Unlike canSubmit, this does not look at _busy, so the message can be empty while a
            // submit is in progress.
            ov == null -> "正在加载可提现余额…"
            ov.hasDebt -> "店铺存在未结清欠款，抵扣完之前无法提现"
            inProgress.isNotBlank() -> "已有提现申请在处理中（$inProgress），请等它处理完"
            cents <= 0L -> "请输入提现金额"
            // Example: withdrawMinYuan 10 sets the floor at 1000 cents, so "9.99" (999) stops
            // here. With withdrawableCents 50000, "500.01" (50001) fails the next check and "500"
            // passes both.
            cents < ov.withdrawMinYuan.toLong() * 100 -> "单笔最低提现 ${ov.withdrawMinYuan} 元"
            cents > ov.withdrawableCents -> "超出可提现余额 ¥${centsToYuan(ov.withdrawableCents)}"
            !formOk -> "请填写完整的收款信息"
            else -> ""
        }
    }.stateIn(screenModelScope, SharingStarted.Eagerly, "正在加载可提现余额…")

    init {
        refresh()
    }

    /**
     * The two loads run as independent coroutines with no ordering. canSubmit stays false until
     * the overview has arrived, whatever the in-progress result is.
     */
    fun refresh() {
        loadOverview()
        loadInProgress()
    }

    /** 加载钱包概览，期间 loading 为 true。 */
    private fun loadOverview() {
        // Set before launch so loading reads true as soon as refresh returns.
        _loading.value = true
        screenModelScope.launch {
            try {
                val ov = merchantCall(
                    what = "加载钱包概览（提现页）",
                    onError = { _loadError.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.getWallet() }
                if (ov == null) {
                    // 已有概览或已有错误文案时不覆盖
                    if (_overview.value == null && _loadError.value.isBlank()) {
                        _loadError.value = "钱包信息加载失败"
                    }
                } else {
                    _overview.value = ov
                    // A successful reload clears any earlier error, including one set by onError.
                    _loadError.value = ""
                }
            } finally {
                _loading.value = false
            }
        }
    }

    /** 查一条 pending/approved 状态的提现单，记下其单号作为在途单。 */
    private fun loadInProgress() {
        // Failures are silent: onError does nothing, and a null result leaves the previous number
        // in place. A page size of 1 is enough because only the first row's number is used.
        screenModelScope.launch {
            val page = merchantCall(
                what = "查在途提现单",
                onError = {},
                onExpired = { _sessionExpired.value = true },
            ) { MerchantApi.listWithdraws(status = "pending,approved", page = 1, pageSize = 1) }
                ?: return@launch
            // An empty page clears the in-progress number, which lifts that block.
            _inProgressNo.value = page.list.firstOrNull()?.withdrawNo ?: ""
        }
    }

    fun setAmountYuan(value: String) { _amountYuan.value = value }
    fun setAccountType(type: String) {
        if (_accountType.value != type) {
            _accountType.value = type
            // Leaving the bank type clears the bank name, so a stale name is not sent with another
            // account type.
            if (type != "bank") _bankName.value = ""
        }
    }
    /**
     * Input is truncated at these limits, not rejected.
     */
    fun setAccountName(value: String) { _accountName.value = value.take(32) }
    fun setAccountNo(value: String) { _accountNo.value = value.take(64) }
    fun setBankName(value: String) { _bankName.value = value.take(32) }

    /** 首次"确认提交"→ 弹最终二次确认。 */
    fun openConfirmDialog() {
        // The dialog opens only while every submit condition holds, and each open clears the
        // previous submit error.
        if (!canSubmit.value) return
        _submitError.value = ""
        _confirmDialog.value = true
    }

    /**
     * 关闭最终二次确认弹窗。
     * 提交中不允许关。
     */
    fun dismissConfirmDialog() {
        if (_busy.value) return
        _confirmDialog.value = false
        _submitError.value = ""
    }

    fun consumeResult() { _result.value = null }

    /**
     * "最终确认"下的真实发起提现请求。
     *
     * 提交中重复调用会被忽略。
     */
    fun submit() {
        if (_busy.value) return
        // The amount is snapshotted before launch, so edits made during the request do not change
        // what is sent.
        val cents = amountCents.value
        if (!canSubmit.value) return
        _busy.value = true
        _submitError.value = ""
        screenModelScope.launch {
            try {
                val res = merchantCall(
                    what = "发起提现",
                    onError = { _submitError.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    // The name, number and bank fields are sent trimmed. The stored values keep
                    // their spaces.
                    MerchantApi.createWithdraw(
                        amountCents = cents,
                        accountType = _accountType.value,
                        accountName = _accountName.value.trim(),
                        accountNo = _accountNo.value.trim(),
                        bankName = _bankName.value.trim(),
                    )
                } ?: return@launch
                // 成功：收起确认弹窗 → 发布结果 + 清已填金额 + 刷新
                _confirmDialog.value = false
                _result.value = res
                _amountYuan.value = ""
                // Reloads the balance and the in-progress withdrawal number after the new request.
                refresh()
            } finally {
                // Cleared on success, failure and early return alike, so the dialog can be
                // dismissed again.
                _busy.value = false
            }
        }
    }
}
