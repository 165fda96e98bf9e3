/*
 * Turns the app's existing login into a group-buy merchant session and tells the UI where to go
 * next. The agreement flag is read from settings at construction. If it is already set, init calls
 * enter() right away; otherwise the UI calls setAgreed(true) and then agreeAndEnter(). enter()
 * checks the app account, calls loginByApp, stores the token, expiry, merchant name and role with
 * saveRoot, and then sets target. Failures show up through error or needRegister, and submitting
 * blocks a second request while one is running.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 团购商家独立登录页（App 免登录进入）
 *
 * **职责边界**：
 *  - 用 App 登录态换取团购商家 token + merchant 信息
 *  - 存到 [GroupBuyMerchantSession.saveRoot]
 *  - 通过 [target] 交给 UI 做跳转
 *  - 通过 [needRegister] 提示用户提交入驻申请
 */
class GroupBuyMerchantLoginScreenModel : ScreenModel {

    /**
     * Both flags read the same stored key, so they start as opposites. Only agreeAndEnter and
     * enter lower needAgreement later; setAgreed never changes it.
     */
    private val _agreed = MutableStateFlow(SettingsManager.get(GB_AGREED_KEY, false))
    val agreed = _agreed.asStateFlow()

    private val _needAgreement = MutableStateFlow(!SettingsManager.get(GB_AGREED_KEY, false))
    val needAgreement = _needAgreement.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting = _submitting.asStateFlow()

    private val _needRegister = MutableStateFlow(false)
    val needRegister = _needRegister.asStateFlow()

    private val _error = MutableStateFlow("")
    val error = _error.asStateFlow()

    /** UI 跳转目标：0 未处理 / [TARGET_WORKBENCH] / [TARGET_APPLY] */
    private val _target = MutableStateFlow(0)
    val target = _target.asStateFlow()

    companion object {
        private const val TAG = "GroupBuyMerchantLogin"
        private const val GB_AGREED_KEY = "merchant_agreement_agreed_groupbuy"
        /** 已是有效商家，进工作台 */
        const val TARGET_WORKBENCH = 1
        /** 未开通，进入驻申请页 */
        const val TARGET_APPLY = 2
    }

    init {
        // This auto-login runs only for a user who agreed in an earlier session; a first-time user
        // waits on the agreement screen.
        if (!_needAgreement.value) enter()
    }

    fun setAgreed(value: Boolean) {
        _agreed.value = value
        // A false value is saved too, so unticking removes the stored consent for later launches.
        // Clearing error also removes the agreement prompt set by enter.
        SettingsManager.put(GB_AGREED_KEY, value)
        _error.value = ""
    }

    /** 首次进入：同意协议并登录 */
    fun agreeAndEnter() {
        // This does nothing until the checkbox is ticked, so the agreement screen stays up.
        if (!_agreed.value) return
        SettingsManager.put(GB_AGREED_KEY, true)
        _needAgreement.value = false
        enter()
    }

    fun enter() {
        if (!_agreed.value) {
            _error.value = "请先阅读并同意《星岚团购商家入驻协议》"
            return
        }
        // A second tap while a request is running is ignored. The flag is only cleared in the
        // finally block.
        if (_submitting.value) return
        _needAgreement.value = false
        _submitting.value = true
        _error.value = ""
        _needRegister.value = false
        // Outputs are reset so an earlier target or needRegister cannot trigger navigation again.
        // A target of 0 means the UI should do nothing.
        _target.value = 0

        screenModelScope.launch {
            try {
                // The early return still goes through finally, so submitting is cleared.
                if (!AccountManager.isLoggedIn()) {
                    _error.value = "星岚账号登录已过期，请重新登录 App"
                    return@launch
                }
                val data = GroupBuyMerchantApi.loginByApp()
                val root = data.token
                val expire = data.expireAt
                // A blank token or an expireAt of 0 or less is rejected before saveRoot, so the
                // stored session stays unchanged.
                if (root.isBlank() || expire <= 0) {
                    _error.value = "进入失败：服务端未返回有效登录态"
                    if (AppConfig.App.debug) println("🟡 [$TAG] login-app 返回 token 为空或 expire_at 无效: $expire")
                    return@launch
                }
                val merchantInfo = data.merchant
                // When merchant is null, the name is saved as empty and auditStatus is null, so
                // the target becomes TARGET_APPLY.
                val merchantName = merchantInfo?.displayName ?: ""
                val rootRole = data.account?.role ?: ""
                GroupBuyMerchantSession.saveRoot(root, expire, merchantName, rootRole)
                // 审核状态为 30 进工作台，其余进入驻申请页
                _target.value = if (merchantInfo?.auditStatus == 30) TARGET_WORKBENCH else TARGET_APPLY
            } catch (e: ApiException) {
                when (e.code) {
                    401 -> {
                        // The stored merchant session is cleared so a stale token is not reused.
                        GroupBuyMerchantSession.clear()
                        _error.value = "星岚账号登录已过期，请重新登录 App"
                    }
                    40401 -> {
                        // 尚未注册团购商家 → 提示提交入驻申请
                        GroupBuyMerchantSession.clear()
                        // Only needRegister is set here and error stays empty, so the UI shows the
                        // apply prompt instead of a failure.
                        _needRegister.value = true
                    }
                    else -> _error.value = gbMerchantErrorText(e)
                }
            } catch (t: Exception) {
                // Any other exception gets the shared error text. ApiException never reaches here
                // because the catch above handles it first.
                _error.value = gbMerchantErrorText(t)
                if (AppConfig.App.debug) println("🟡 [$TAG] 星岚账号进入失败: ${t.message}")
            } finally {
                _submitting.value = false
            }
        }
    }
}
