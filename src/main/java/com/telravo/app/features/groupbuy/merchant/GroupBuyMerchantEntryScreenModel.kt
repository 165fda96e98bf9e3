/*
 * Decides which group-buy merchant page to open. It checks a stored agreement flag, then logs in
 * with the app account, fetches the merchant profile and maps its audit status to a target code.
 * check runs on creation and can be called again to retry. The checking flag drops calls that
 * overlap a running check. Results reach the UI through the loading, target and error flows.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.storage.SettingsManager

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 团购商家入口判定：根据合同同意状态与商家审核状态决定进入的页面。
 */
class GroupBuyMerchantEntryScreenModel : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyMerchantEntry"
    }

    /**
     * Set while a check is running. It is reset in finally, so a check that fails still allows a
     * retry.
     */
    private var checking = false

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 0 初始，1 合同未同意，2 审核状态为 30，3 其他审核状态，4 错误码 40401 */
    private val _target = MutableStateFlow(0)
    val target: StateFlow<Int> = _target.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    init {
        check()
    }

    fun check() {
        if (checking) return
        checking = true

        // Resets all three flows so the UI shows loading and no stale target or error from the
        // previous run.
        _loading.value = true
        _error.value = ""
        _target.value = 0

        screenModelScope.launch {
            try {
                // Without the agreement flag the result is target 1, and no network call is made.
                val agreed = SettingsManager.get("merchant_agreement_agreed_groupbuy", false)
                if (!agreed) {
                    _target.value = 1
                } else {
                    _target.value = resolveTarget()
                }
            } catch (e: Throwable) {
                when {
                    // Code 40401 clears the session and routes to target 4 without setting error
                    // text.
                    e is ApiException && e.code == 40401 -> {
                        GroupBuyMerchantSession.clear()
                        _target.value = 4
                    }

                    // On an auth failure the target stays 0 and only the error text is set.
                    isAuthFailure(e) -> {
                        GroupBuyMerchantSession.clear()
                        _error.value = "荟音账号登录已过期，请重新登录 App"
                        if (AppConfig.App.debug) {
                            println("🟡 [$TAG] 荟音账号登录态失效: ${e.message}")
                        }
                    }

                    else -> {
                        _error.value = gbMerchantErrorText(e)
                        if (AppConfig.App.debug) {
                            println("🟡 [$TAG] 判断团购商家状态失败: ${e.message}")
                        }
                    }
                }
            } finally {
                // Runs for every outcome, so loading always ends and check can run again.
                checking = false
                _loading.value = false
            }
        }
    }

    private suspend fun resolveTarget(): Int {
        loginByApp()

        // 会话失效时重新登录并重试一次
        val me = try {
            GroupBuyMerchantApi.getMe()
        } catch (e: Throwable) {
            // Non-auth errors, and any failure of the retry, propagate to check's catch.
            if (!isAuthFailure(e)) throw e
            GroupBuyMerchantSession.clear()
            loginByApp()
            GroupBuyMerchantApi.getMe()
        }
        // The nested merchant status wins over the top-level one, and a missing status counts as
        // 0. For example, merchant.auditStatus 30 gives 2, while a null merchant with auditStatus
        // 10 gives 3.
        val auditStatus = me?.merchant?.auditStatus ?: me?.auditStatus ?: 0
        return if (auditStatus == 30) 2 else 3
    }

    private suspend fun loginByApp() {
        val auth = GroupBuyMerchantApi.loginByApp()
        // A session is saved only when the token is non-blank and expireAt is positive. Otherwise
        // the ApiException(500) lands in check's generic error branch.
        if (auth.token.isNotBlank() && auth.expireAt > 0L) {
            GroupBuyMerchantSession.saveRoot(
                token = auth.token,
                expireAt = auth.expireAt,
                merchantName = auth.merchant?.displayName.orEmpty(),
                role = auth.account?.role.orEmpty(),
            )
            return
        }

        if (AppConfig.App.debug) {
            println("🟡 [$TAG] login-app 返回 token 为空或 expire_at 无效: ${auth.expireAt}")
        }
        throw ApiException(500, "服务端未返回有效登录态")
    }

    private fun isAuthFailure(e: Throwable): Boolean {
        return e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
    }
}
