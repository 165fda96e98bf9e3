/*
 * Runs the merchant registration form: each field is a StateFlow that its change handler cleans up
 * and caps, and every edit clears the shared error. Only the mobile number and merchant name are
 * saved as a draft through MerchantFlowRestore, and init reads them back. sendRegisterCode asks
 * for an SMS code and starts a 60-second resend countdown. submit checks the form locally, then
 * checks real-name status through MineApi.getInfo before calling register. A successful register
 * saves the session, clears the draft and sets done.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.GroupBuyMerchantAuthData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.merchant.MerchantFlowRestore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job

/**
 * 商家注册
 *
 * 流程：
 * 1. 已实名用户填手机号/验证码/商家名称/密码
 * 2. 注册成功返回 token，保存到 GroupBuyMerchantSession
 * 3. 未实名用户先完成实名认证
 */
class GroupBuyMerchantRegisterScreenModel : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyMerchantRegister"
        /**
         * Keys for the draft entries; the SMS code, password, confirmation and provider code are
         * never saved to the draft.
         */
        private const val DRAFT_FLOW = "gb_merchant_register"
        private const val DRAFT_MOBILE = "mobile"
        private const val DRAFT_NAME = "merchant_name"
        /**
         * The draft keys that onRegisterSuccess clears together.
         */
        private val DRAFT_FIELDS = listOf(DRAFT_MOBILE, DRAFT_NAME)
    }

    private val _mobile = MutableStateFlow("")
    val mobile: StateFlow<String> = _mobile.asStateFlow()

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    private val _merchantName = MutableStateFlow("")
    val merchantName: StateFlow<String> = _merchantName.asStateFlow()

    private val _providerCode = MutableStateFlow("")
    val providerCode: StateFlow<String> = _providerCode.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _confirm = MutableStateFlow("")
    val confirm: StateFlow<String> = _confirm.asStateFlow()

    private val _agreed = MutableStateFlow(false)
    val agreed: StateFlow<Boolean> = _agreed.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    /**
     * Zero means a new code may be requested; while it is above zero, its value is the seconds
     * left, from 60 down to 1.
     */
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /** 用户尚未完成实名认证时为 true，UI 应跳转实名落地页 */
    private val _needRealname = MutableStateFlow(false)
    val needRealname: StateFlow<Boolean> = _needRealname.asStateFlow()

    /**
     * Set to true only after GroupBuyMerchantSession has been saved.
     */
    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    /**
     * Keeps the running countdown so a restart can cancel it first, leaving only one loop writing
     * countdown.
     */
    private var countdownJob: Job? = null

    init {
        _mobile.value = MerchantFlowRestore.readField(DRAFT_FLOW, DRAFT_MOBILE)
        _merchantName.value =
            MerchantFlowRestore.readField(DRAFT_FLOW, DRAFT_NAME)
    }

    fun onMobileChange(value: String) {
        // Keeps only digits and '+', then takes 20 characters, so "+86 138-0000" becomes
        // "+861380000"; the cleaned value is what goes into the draft.
        _mobile.value = value.filter { it.isDigit() || it == '+' }.take(20)
        _error.value = ""
        MerchantFlowRestore.saveField(DRAFT_FLOW, DRAFT_MOBILE, _mobile.value)
    }

    fun onCodeChange(value: String) {
        // Keeps digits only, up to 6, which matches the length check in submit.
        _code.value = value.filter { it.isDigit() }.take(6)
        _error.value = ""
    }

    fun onMerchantNameChange(value: String) {
        // Stored untrimmed; submit and onRegisterSuccess trim it when they use it.
        _merchantName.value = value.take(64)
        _error.value = ""
        MerchantFlowRestore.saveField(DRAFT_FLOW, DRAFT_NAME, _merchantName.value)
    }

    fun onProviderCodeChange(value: String) {
        _providerCode.value = value.take(64)
        _error.value = ""
    }

    fun onPasswordChange(value: String) {
        _password.value = value.take(32)
        _error.value = ""
    }

    fun onConfirmChange(value: String) {
        _confirm.value = value.take(32)
        _error.value = ""
    }

    fun setAgreed(value: Boolean) {
        _agreed.value = value
        _error.value = ""
    }

    fun sendRegisterCode() {
        val m = _mobile.value
        // Does nothing for a blank number, while a send is in flight, or while the countdown is
        // still running.
        if (m.isBlank() || _sending.value || _countdown.value > 0) return

        _sending.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // m was read before launch, so edits made during the request do not change the
                // number sent.
                val result = GroupBuyMerchantApi.sendCode(m, "register")
                startCountdown()
                // When the response carries the code, it is filled into the code field directly.
                if (result.verifyCode.isNotBlank()) {
                    _code.value = result.verifyCode
                    if (AppConfig.App.debug) {
                        println("🟢 [$TAG] 本地调试模式：注册验证码已自动填入")
                    }
                }
            } catch (error: ApiException) {
                _error.value = error.gbMerchantErrorText()
                // A 429 response also starts the countdown, so the user must wait before trying
                // again.
                if (error.code == 429) {
                    startCountdown()
                }
            } catch (error: Exception) {
                _error.value = error.gbMerchantErrorText()
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "发送注册验证码失败: ${error.message}")
                }
            } finally {
                _sending.value = false
            }
        }
    }

    fun submit() {
        // Stops a second submit while one is running.
        if (_submitting.value) return
        val phone = _mobile.value
        val name = _merchantName.value.trim()
        if (phone.isBlank()) {
            _error.value = "请输入手机号"
            return
        }
        // onCodeChange caps the code at 6 digits, so this passes only when the code has exactly 6
        // digits.
        if (_code.value.length < 6) {
            _error.value = "请输入 6 位验证码"
            return
        }
        if (name.isBlank()) {
            _error.value = "请输入商家名称"
            return
        }
        // A blank result means both password fields pass; any other text is shown as the error.
        val pwdErr = gbMerchantPasswordError(_password.value, _confirm.value)
        if (pwdErr.isNotBlank()) {
            _error.value = pwdErr
            return
        }
        if (!_agreed.value) {
            _error.value = "请先同意入驻协议"
            return
        }

        _submitting.value = true
        _error.value = ""
        // Cleared first so a flag left from an earlier attempt does not send the UI to the
        // real-name page again.
        _needRealname.value = false

        // 先检查实名状态，未实名引导实名认证
        screenModelScope.launch {
            try {
                val info = MineApi.getInfo()
                // Only auth "1" counts as verified. phone and name were read at submit time, but
                // the code, password and provider code are read here, after getInfo returns.
                if (info.auth == "1") {
                    // 已实名，直接注册
                    val data = GroupBuyMerchantApi.register(
                        mobile = phone,
                        smsCode = _code.value,
                        password = _password.value,
                        merchantName = name,
                        agreeAgreement = true,
                        providerInviteCode = _providerCode.value.trim(),
                    )
                    onRegisterSuccess(data)
                } else {
                    // 未实名，引导实名落地页
                    _needRealname.value = true
                    _error.value = "请先完成实名认证再注册团购商家"
                }
            } catch (error: ApiException) {
                _error.value = error.gbMerchantErrorText()
                // Error code 40302 also leads to the real-name page, besides the general error
                // text.
                if (error.code == 40302) {
                    _needRealname.value = true
                }
            } catch (error: Exception) {
                _error.value = error.gbMerchantErrorText()
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "注册失败: ${error.message}")
                }
            } finally {
                // Runs on success, failure or real-name redirect, so the button is always enabled
                // again.
                _submitting.value = false
            }
        }
    }

    private fun onRegisterSuccess(auth: GroupBuyMerchantAuthData) {
        // A session is saved only when the token is non-blank and expireAt is positive; otherwise
        // the user is asked to log in.
        if (auth.token.isNotBlank() && auth.expireAt > 0L) {
            GroupBuyMerchantSession.save(
                token = auth.token,
                expireAt = auth.expireAt,
                merchantName = auth.merchant?.displayName.orEmpty()
                    .ifBlank { _merchantName.value.trim() },
                role = auth.account?.role.orEmpty(),
            )
            // The draft is cleared only here, so a failed attempt keeps the typed number and name.
            MerchantFlowRestore.clearDraft(DRAFT_FLOW, DRAFT_FIELDS)
            _done.value = true
        } else {
            // 注册成功但后端未返回登录态，引导重新登录
            _error.value = "注册成功，请返回登录"
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            // Emits 60, 59, … 0 with one-second pauses and skips the pause after 0, so the job
            // ends once it reaches 0, about 60 seconds later.
            for (i in 60 downTo 0) {
                _countdown.value = i
                if (i > 0) delay(1000)
            }
        }
    }
}
