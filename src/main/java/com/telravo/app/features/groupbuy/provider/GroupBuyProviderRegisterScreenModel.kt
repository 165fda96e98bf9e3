/*
 * Holds the form state for provider sign-up on a Voyager screen, exposing each field as a
 * read-only StateFlow backed by a private MutableStateFlow. Input handlers clean and store values,
 * clear the error, and write some fields to a draft through MerchantFlowRestore, and init reads
 * that draft back so earlier entries reappear. sendCode requests an SMS code with stage "register"
 * and starts a 60-second countdown. submit validates locally, then calls
 * GroupBuyProviderApi.register. When the response carries a usable token, the session is saved,
 * the draft is cleared and done becomes true for the screen to react to.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.model.GroupBuyProviderAuthData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText
import com.telravo.app.features.merchant.MerchantFlowRestore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 服务商基础信息注册页 ScreenModel。
 *
 * - 验证码按 stage=register 下发；
 * - 注册参数：手机号 / 验证码 / 登录密码 / 服务商名称 / 服务商类型 / 所选区县 code；
 * - 成功返回 token + provider + account → 写会话。
 */
class GroupBuyProviderRegisterScreenModel : ScreenModel {

    private val _mobile = MutableStateFlow("")
    val mobile = _mobile.asStateFlow()
    private val _code = MutableStateFlow("")
    val code = _code.asStateFlow()
    private val _password = MutableStateFlow("")
    val password = _password.asStateFlow()
    private val _confirm = MutableStateFlow("")
    val confirm = _confirm.asStateFlow()
    private val _providerName = MutableStateFlow("")
    val providerName = _providerName.asStateFlow()
    /**
     * Defaults to type 1, the same value init falls back to when the stored type does not parse as
     * an integer.
     */
    private val _providerType = MutableStateFlow(1)
    val providerType = _providerType.asStateFlow()
    private val _region = MutableStateFlow<GbPickedRegion?>(null)
    val region = _region.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending = _sending.asStateFlow()
    private val _submitting = MutableStateFlow(false)
    val submitting = _submitting.asStateFlow()
    /**
     * Seconds left before another code can be requested; sendCode refuses to run while this is
     * above 0.
     */
    private val _countdown = MutableStateFlow(0)
    val countdown = _countdown.asStateFlow()
    /**
     * An empty string means no error; every input handler resets it so a stale message disappears
     * as soon as the user edits.
     */
    private val _error = MutableStateFlow("")
    val error = _error.asStateFlow()
    private val _agreed = MutableStateFlow(false)
    val agreed = _agreed.asStateFlow()

    /** 注册成功（已直接登录） */
    private val _done = MutableStateFlow(false)
    val done = _done.asStateFlow()

    /**
     * Kept so that startCountdown can cancel a running countdown before starting a new one.
     */
    private var countdownJob: Job? = null

    // 输入恢复（持久化字段：手机号/名称/类型/是否同意/已选区域，验证码与密码不落盘）
    private val DRAFT_FLOW = "gb_provider_register"
    /**
     * Separator between the ten region values in the stored string; restoreRegion splits on the
     * same value.
     */
    private val REGION_SEP = "\u0001"
    /**
     * The order of the ten values here fixes the indices that restoreRegion reads, so both must
     * change together. A null region returns early and leaves any earlier stored region in place.
     */
    private fun saveRegion(r: GbPickedRegion?) {
        r ?: return
        MerchantFlowRestore.saveField(
            DRAFT_FLOW, DRAFT_REGION,
            listOf(
                r.code, r.province, r.city, r.district, r.provinceCode, r.cityCode,
                if (r.open) "1" else "0",
                r.maxProviders.toString(), r.occupied.toString(), r.remaining.toString(),
            ).joinToString(REGION_SEP),
        )
    }
    private fun restoreRegion() {
        val raw = MerchantFlowRestore.readField(DRAFT_FLOW, DRAFT_REGION)
        if (raw.isBlank()) return
        val p = raw.split(REGION_SEP)
        // Fewer than ten parts means an incomplete entry, so the region stays null instead of
        // throwing on a missing index.
        if (p.size < 10) return
        // If a number fails toInt, getOrNull yields null and the elvis return exits before
        // assigning, leaving _region unchanged.
        _region.value = runCatching {
            GbPickedRegion(
                code = p[0],
                province = p[1],
                city = p[2],
                district = p[3],
                provinceCode = p[4],
                cityCode = p[5],
                open = p[6] == "1",
                maxProviders = p[7].toInt(),
                occupied = p[8].toInt(),
                remaining = p[9].toInt(),
            )
        }.getOrNull() ?: return
    }

    /**
     * Runs once on construction, so a draft from an earlier visit reappears; code, password and
     * confirm always start empty.
     */
    init {
        _mobile.value = MerchantFlowRestore.readField(DRAFT_FLOW, DRAFT_MOBILE)
        _providerName.value = MerchantFlowRestore.readField(DRAFT_FLOW, DRAFT_NAME)
        _providerType.value = MerchantFlowRestore.readField(DRAFT_FLOW, DRAFT_TYPE).toIntOrNull() ?: 1
        _agreed.value = MerchantFlowRestore.readBool(DRAFT_FLOW, DRAFT_AGREED)
        restoreRegion()
    }

    fun onMobileChange(value: String) {
        // Keeps only digits, at most 11 of them. For example, "138-0013 8000" becomes
        // "13800138000", which then passes the length checks in sendCode and submit.
        _mobile.value = value.filter { it.isDigit() }.take(11)
        _error.value = ""
        MerchantFlowRestore.saveField(DRAFT_FLOW, DRAFT_MOBILE, _mobile.value)
    }
    /**
     * The code is cut to six digits and both password fields to 32 characters, and none of these
     * three is written to the draft.
     */
    fun onCodeChange(value: String) { _code.value = value.filter { it.isDigit() }.take(6); _error.value = "" }
    fun onPasswordChange(value: String) { _password.value = value.take(32); _error.value = "" }
    fun onConfirmChange(value: String) { _confirm.value = value.take(32); _error.value = "" }
    fun onProviderNameChange(value: String) {
        _providerName.value = value.take(30)
        _error.value = ""
        MerchantFlowRestore.saveField(DRAFT_FLOW, DRAFT_NAME, _providerName.value)
    }
    /**
     * The type is stored as text, and init parses it back with toIntOrNull.
     */
    fun setProviderType(type: Int) {
        _providerType.value = type
        _error.value = ""
        MerchantFlowRestore.saveField(DRAFT_FLOW, DRAFT_TYPE, type.toString())
    }
    fun setRegion(picked: GbPickedRegion) { _region.value = picked; _error.value = ""; saveRegion(picked) }
    fun setAgreed(value: Boolean) { _agreed.value = value; _error.value = ""; MerchantFlowRestore.saveBool(DRAFT_FLOW, DRAFT_AGREED, value) }

    fun sendCode() {
        // Guards against a second tap while a request is in flight or while the countdown is still
        // running.
        if (_sending.value || _countdown.value > 0) return
        val mobileStr = _mobile.value
        if (mobileStr.length != 11) { _error.value = "请输入 11 位手机号"; return }
        _sending.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val resp = GroupBuyProviderApi.sendCode(mobileStr, "register")
                // The countdown starts only after the request returns, so a failed request without
                // a 429 lets the user retry at once.
                startCountdown()
                // When the response carries the code itself, it is filled in so the user does not
                // have to type it.
                if (resp.verifyCode.isNotBlank()) {
                    _code.value = resp.verifyCode
                    if (AppConfig.App.debug) println("🟢 [GroupBuyProviderRegister] 本地调试模式：验证码已自动填入")
                }
            } catch (e: ApiException) {
                _error.value = e.gbMerchantErrorText()
                // 触发频率限制（429）时同样进入倒计时
                if (e.code == 429) startCountdown()
            } catch (e: Exception) {
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [GroupBuyProviderRegister] 发送注册验证码失败: ${e.message}")
            } finally {
                // Reset in finally so the send button becomes usable again whether the call
                // succeeded or threw.
                _sending.value = false
            }
        }
    }

    fun submit() {
        // The checks run in this order and only the first failure is shown. With the agreement
        // unchecked and the mobile empty, only the agreement message appears.
        if (_submitting.value) return
        if (!_agreed.value) { _error.value = "请先阅读并同意《星禾团购服务商合作协议》"; return }
        if (_mobile.value.length != 11) { _error.value = "请输入 11 位手机号"; return }
        if (_code.value.length < 6) { _error.value = "请输入 6 位验证码"; return }
        if (_password.value.length < 6) { _error.value = "登录密码至少 6 位"; return }
        if (_password.value != _confirm.value) { _error.value = "两次输入的密码不一致"; return }
        if (_providerName.value.isBlank()) { _error.value = "请填写服务商名称"; return }
        // Copied to a local so the null check smart-casts, and the same region that passed the
        // open and remaining checks supplies regionCode.
        val region = _region.value
        if (region == null) { _error.value = "请选择服务的区县"; return }
        if (!region.open) { _error.value = "该区县暂未开放服务商申请，请换一个区县"; return }
        // A remaining value of 0 or below means the district has no slot left, even when open is
        // true.
        if (region.remaining <= 0) { _error.value = "该区县服务商名额已满，请换一个区县"; return }
        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // The other fields are read again inside the coroutine when the request is built;
                // agreeAgreement is passed as true because the check above already required it.
                val auth = GroupBuyProviderApi.register(
                    mobile = _mobile.value,
                    smsCode = _code.value,
                    password = _password.value,
                    providerName = _providerName.value,
                    providerType = _providerType.value,
                    regionCode = region.code,
                    agreeAgreement = true,
                )
                onRegisterSuccess(auth)
            } catch (e: ApiException) {
                _error.value = e.gbMerchantErrorText()
            } catch (e: Exception) {
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [GroupBuyProviderRegister] 注册失败: ${e.message}")
            } finally {
                // Cleared whatever the outcome, including when onRegisterSuccess rejects the
                // response.
                _submitting.value = false
            }
        }
    }

    private fun onRegisterSuccess(auth: GroupBuyProviderAuthData) {
        // A blank token or an expireAt of 0 or less counts as failure, so nothing is saved and
        // done stays false.
        if (auth.token.isBlank() || auth.expireAt <= 0) {
            _error.value = "注册失败：服务端未返回有效登录态"
            if (AppConfig.App.debug) println("🟡 [GroupBuyProviderRegister] 注册返回 token 为空或 expire_at 无效: ${auth.expireAt}")
            return
        }
        // Missing provider or account objects are saved as empty strings and an audit status of 0,
        // rather than failing.
        GroupBuyProviderSession.save(
            token = auth.token,
            expireAt = auth.expireAt,
            providerID = auth.provider?.id ?: "",
            accountID = auth.account?.id ?: "",
            providerName = auth.provider?.displayName ?: "",
            role = auth.account?.role ?: "",
            region = gbProviderRegionText(auth.region),
            auditStatus = auth.provider?.auditStatus ?: 0,
        )
        // The draft is cleared only after the session is stored, so a rejected response keeps the
        // user's entries.
        MerchantFlowRestore.clearDraft(DRAFT_FLOW, DRAFT_FIELDS)
        _done.value = true
    }

    /**
     * Lists every key that the draft writes, so clearDraft removes all of them.
     */
    private val DRAFT_FIELDS = listOf(DRAFT_MOBILE, DRAFT_NAME, DRAFT_TYPE, DRAFT_AGREED, DRAFT_REGION)
    private companion object {
        const val TAG = "GroupBuyProviderRegister"
        const val DRAFT_MOBILE = "mobile"
        const val DRAFT_NAME = "provider_name"
        const val DRAFT_TYPE = "provider_type"
        const val DRAFT_AGREED = "agreed"
        const val DRAFT_REGION = "region"
    }

    /**
     * Each call cancels the previous job and counts from 60 to 0 with a one-second pause between
     * values. The counter shows 60 at once and reaches 0 after about 60 seconds, which lets
     * sendCode run again.
     */
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            for (i in 60 downTo 0) {
                _countdown.value = i
                if (i > 0) delay(1000)
            }
        }
    }
}
