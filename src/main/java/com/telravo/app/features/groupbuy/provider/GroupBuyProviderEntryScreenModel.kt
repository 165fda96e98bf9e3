/*
 * Decides which provider entry page to show and publishes the choice as a numeric target. With no
 * valid provider session, check sets target 1 (login) at once without a network call. Otherwise it
 * fetches the provider's own record, refreshes the cached profile, and sets target 2 when the
 * audit status is 30 and 3 for any other status. An expired session clears the session and falls
 * back to 1, while any other failure leaves target at 0 and fills error. check runs once from init
 * and can be called again to retry.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 团购服务商入口状态机 ViewModel — 判定服务商登录态 + 审核状态 → 分流入口页 */
class GroupBuyProviderEntryScreenModel : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyProviderEntry"
    }

    /**
     * Starts true so the UI treats the state as undecided before the first check ends, and every
     * path through check sets it back to false.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 0 未判定 / 1 登录页 / 2 主后台（审核通过）/ 3 待审核页（已登录但审核未通过） */
    private val _target = MutableStateFlow(0)
    val target: StateFlow<Int> = _target.asStateFlow()

    /**
     * An empty string means no error to show, and check and goLogin both reset it to that.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    init {
        check()
    }

    fun check() {
        // Resetting all three flows first makes a retry start from the undecided state (0), with
        // no stale error left from the last run.
        _loading.value = true
        _error.value = ""
        _target.value = 0
        // 无服务商态 → 直接登录页
        if (!GroupBuyProviderSession.isValid()) {
            // Returns before launching a coroutine, so loading never stays true on this path.
            _loading.value = false
            _target.value = 1
            return
        }

        // The request runs in screenModelScope, so it is tied to this screen model's lifetime and
        // does not block the caller of check.
        screenModelScope.launch {
            try {
                val me = GroupBuyProviderApi.getMe()
                // A null response or a missing status becomes 0, which is not 30, so it routes to
                // target 3 rather than failing.
                val status = me?.currentAuditStatus ?: 0
                // 顺手刷新画像缓存（含审核状态）
                val role = me?.role?.takeIf { it.isNotBlank() }
                    ?: me?.account?.role?.takeIf { it.isNotBlank() }
                // Blank names count as missing. Role takes the top-level role and falls back to
                // account.role, so a role of "" with an account role of "admin" caches "admin".
                val displayName = me?.provider?.displayName?.takeIf { it.isNotBlank() }
                // A region text of "—" is turned into null, so that placeholder is never written
                // into the cached profile.
                val regionText = me?.region?.let { gbProviderRegionText(it) }
                    ?.takeIf { it != "—" }
                // The profile is written before target changes, so the page the target leads to
                // can read the fresh cache.
                GroupBuyProviderSession.updateProfile(displayName, role, regionText, status)
                // 30 审核通过 → 主后台；其余 → 待审核页
                _target.value = if (status == 30) 2 else 3
            } catch (e: Throwable) {
                // A dedicated session-expired exception and an HTTP-style 401 ApiException are
                // handled alike, as a lost session rather than as a shown error.
                if (e is GroupBuyProviderSessionExpiredException || (e is ApiException && e.code == 401)) {
                    // 会话已过期 → 清态回登录页
                    GroupBuyProviderSession.clear()
                    _target.value = 1
                } else {
                    // Target stays 0 here, so the UI can show the error with a retry, which calls
                    // check again, or offer goLogin.
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 判断服务商状态失败: ${e.message}")
                }
            } finally {
                // Runs after success, expiry and error alike, so the loading indicator always
                // ends.
                _loading.value = false
            }
        }
    }

    /** 切到登录页 */
    fun goLogin() {
        // Only changes the screen state. It neither clears nor checks the provider session, and it
        // does not stop a check that is still running.
        _error.value = ""
        _target.value = 1
    }
}
