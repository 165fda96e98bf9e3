/*
 * Holds the state for a merchant screen that loads its provider binding overview, checks an invite
 * code, and submits binding apply, confirm, reject and release requests. Each public action clears
 * the old error and notice, launches a coroutine in screenModelScope that calls
 * GroupBuyMerchantApi, and writes the outcome into StateFlows that the UI observes. The actioning
 * flag lets only one of the four binding actions run at a time, and checking does the same for
 * invite checks. After an action, refreshOverview re-fetches the overview. An expired session sets
 * expired and shows no error text.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantProviderBindingOverview
import com.telravo.app.api.model.GroupBuyMerchantProviderInviteCheck
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 团购商家服务商绑定页 ScreenModel。
 *
 * 这里只管理“归属申请、确认、拒绝、解绑申请”。真正解除绑定必须由平台后台审核。
 */
class GroupBuyMerchantProviderBindingScreenModel : ScreenModel {
    companion object {
        private const val TAG = "GBMerchantProviderBinding"
    }

    /**
     * Stays null until the first successful fetch. A failed fetch keeps whatever value was there
     * before.
     */
    private val _overview = MutableStateFlow<GroupBuyMerchantProviderBindingOverview?>(null)
    val overview = _overview.asStateFlow()

    /**
     * Starts true because init calls load right away, so the first frame already shows loading.
     */
    private val _loading = MutableStateFlow(true)
    val loading = _loading.asStateFlow()

    /**
     * One busy flag shared by apply, confirm, reject and requestRelease. A call made while another
     * is in flight is dropped, not queued.
     */
    private val _actioning = MutableStateFlow(false)
    val actioning = _actioning.asStateFlow()

    private val _checking = MutableStateFlow(false)
    val checking = _checking.asStateFlow()

    /**
     * An empty string means there is no message, both here and in notice.
     */
    private val _error = MutableStateFlow("")
    val error = _error.asStateFlow()

    private val _notice = MutableStateFlow("")
    val notice = _notice.asStateFlow()

    /**
     * Only handleExpired sets this, and nothing in this class resets it.
     */
    private val _expired = MutableStateFlow(false)
    val expired = _expired.asStateFlow()

    private val _code = MutableStateFlow("")
    val code = _code.asStateFlow()

    private val _checkResult = MutableStateFlow<GroupBuyMerchantProviderInviteCheck?>(null)
    val checkResult = _checkResult.asStateFlow()

    init {
        load()
    }

    override fun onDispose() {
        super.onDispose()
    }

    /**
     * Has no in-flight guard, so calling it again to retry can overlap an earlier request. On
     * expiry it returns early, but finally still clears loading.
     */
    fun load() {
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                _overview.value = GroupBuyMerchantApi.getProviderBinding()
            } catch (t: Throwable) {
                if (handleExpired(t)) return@launch
                _error.value = t.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载服务商绑定失败: ${t.message}")
            } finally {
                _loading.value = false
            }
        }
    }

    fun onCodeChange(value: String) {
        // Caps the input at 64 characters, so a 70-character paste keeps the first 64. Clearing
        // checkResult keeps an old result from showing for edited text.
        _code.value = value.take(64)
        _checkResult.value = null
        _error.value = ""
        _notice.value = ""
    }

    fun check() {
        val input = _code.value.trim()
        // A blank code after trimming, or a check that is already running, ends the call with no
        // effect.
        if (input.isEmpty() || _checking.value) return
        _checking.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                val result = GroupBuyMerchantApi.checkProviderInvite(input)
                // Drops a stale response. If "AB12" is being checked and the user types "AB123",
                // the result is discarded. Adding only spaces keeps it, because both sides are
                // trimmed.
                if (_code.value.trim() == input) _checkResult.value = result
            } catch (t: Throwable) {
                if (handleExpired(t)) return@launch
                _error.value = t.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 校验邀请码失败: ${t.message}")
            } finally {
                _checking.value = false
            }
        }
    }

    /**
     * Uses the input parameter, not the code flow. It refreshes after success and after failure,
     * but not on expiry, because return@launch skips the refresh calls in try and catch.
     */
    fun apply(input: String) {
        if (_actioning.value) return
        _actioning.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.applyProviderBinding(input)
                _notice.value = "绑定申请已提交，等待服务商确认"
                _code.value = ""
                _checkResult.value = null
                // Runs while actioning is still true, since finally only runs after this refresh
                // finishes.
                refreshOverview()
            } catch (t: Throwable) {
                if (handleExpired(t)) return@launch
                _error.value = t.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 提交绑定申请失败: ${t.message}")
                refreshOverview()
            } finally {
                _actioning.value = false
            }
        }
    }

    fun confirm(bindingId: String) {
        if (_actioning.value || bindingId.isBlank()) return
        _actioning.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.confirmProviderBinding(bindingId)
                _notice.value = "已确认服务商绑定"
            } catch (t: Throwable) {
                if (handleExpired(t)) return@launch
                _error.value = t.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 确认绑定失败: ${t.message}")
            } finally {
                // actioning is cleared before the refresh, so another action can start during it.
                // The refresh also runs after an expiry return, because finally runs on
                // return@launch.
                _actioning.value = false
                refreshOverview()
            }
        }
    }

    fun reject(bindingId: String, reason: String) {
        if (_actioning.value || bindingId.isBlank()) return
        _actioning.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.rejectProviderBinding(bindingId, reason)
                _notice.value = "已拒绝本次绑定"
            } catch (t: Throwable) {
                if (handleExpired(t)) return@launch
                _error.value = t.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 拒绝绑定失败: ${t.message}")
            } finally {
                _actioning.value = false
                refreshOverview()
            }
        }
    }

    fun requestRelease(bindingId: String, reason: String) {
        if (_actioning.value || bindingId.isBlank()) return
        _actioning.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.requestProviderRelease(bindingId, reason)
                _notice.value = "解绑申请已提交，等待平台审核"
            } catch (t: Throwable) {
                if (handleExpired(t)) return@launch
                _error.value = t.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 申请解绑失败: ${t.message}")
            } finally {
                _actioning.value = false
                refreshOverview()
            }
        }
    }

    /**
     * Sets an error without any network call, for example to show a message produced by the UI.
     */
    fun showLocalError(message: String) {
        _error.value = message
    }

    /**
     * Runs inside the caller's coroutine. Failures here set no error text, so the action's own
     * notice or error stays on screen.
     */
    private suspend fun refreshOverview() {
        runCatching {
            _overview.value = GroupBuyMerchantApi.getProviderBinding()
        }.onFailure { throwable ->
            if (handleExpired(throwable)) return
            if (AppConfig.App.debug) println("🟡 [$TAG] 刷新服务商绑定失败: ${throwable.message}")
        }
    }

    /**
     * Counts both the dedicated exception and an ApiException with code 401 as an expired session.
     * Returning true tells callers to skip setting the error text.
     */
    private fun handleExpired(throwable: Throwable): Boolean {
        val isExpired = throwable is GroupBuyMerchantSessionExpiredException ||
            (throwable is ApiException && throwable.code == 401)
        if (isExpired) {
            _expired.value = true
        }
        return isExpired
    }
}
