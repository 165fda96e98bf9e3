/*
 * Looks up an onboarding draft that a service provider submitted on the merchant's behalf, using a
 * confirmation token. The merchant then requests an SMS code, enters it, ticks the agreement and
 * either confirms or rejects. start or query lead to fetch, which records activeToken and the
 * draft only when the lookup succeeds. sendCode, confirm and reject all refuse to act until that
 * token exists. The _querying, _sending and _actioning flags block a second overlapping request of
 * the same kind. Session-expiry failures set expired instead of producing error text.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantProviderDraftInfo
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 服务商代提入驻确认：按确认码查询代提草稿，商家输入短信验证码后确认或拒绝。
 */
class GroupBuyMerchantProviderDraftClaimScreenModel : ScreenModel {

    private val _tokenInput = MutableStateFlow("")
    val tokenInput: StateFlow<String> = _tokenInput.asStateFlow()

    private val _draft = MutableStateFlow<GroupBuyMerchantProviderDraftInfo?>(null)
    val draft: StateFlow<GroupBuyMerchantProviderDraftInfo?> = _draft.asStateFlow()

    private val _querying = MutableStateFlow(false)
    val querying: StateFlow<Boolean> = _querying.asStateFlow()

    private val _actioning = MutableStateFlow(false)
    val actioning: StateFlow<Boolean> = _actioning.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    private val _agreed = MutableStateFlow(false)
    val agreed: StateFlow<Boolean> = _agreed.asStateFlow()

    /**
     * Seconds left before another code may be requested; sendCode does nothing while this is above
     * zero.
     */
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    private val _sentMobile = MutableStateFlow("")
    val sentMobile: StateFlow<String> = _sentMobile.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /**
     * Informational text, kept separate from error; it currently carries the test code echoed by
     * sendCode.
     */
    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    /**
     * Only ever set to true, by handleExpired; nothing in this class clears it.
     */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * Token of the last successful fetch, empty until then; every server action uses this rather
     * than the text field.
     */
    private var activeToken: String = ""
    private var countdownJob: Job? = null

    fun start(initialToken: String) {
        // Runs only once: after a token is active or while a query is in flight, later calls
        // return early.
        if (activeToken.isNotBlank() || _querying.value) return
        val token = normalizeToken(initialToken)
        if (token.isEmpty()) return
        _tokenInput.value = token
        query()
    }

    fun onTokenChange(value: String) {
        _tokenInput.value = value
        _error.value = ""
        _notice.value = ""
        if (normalizeToken(value) != activeToken) {
            _draft.value = null
            resetConfirmState()
        }
    }

    fun query() {
        val token = normalizeToken(_tokenInput.value)
        if (token.isEmpty()) {
            _error.value = "请输入服务商提供的确认码"
            return
        }
        // A second tap while a lookup is running is ignored rather than queued.
        if (_querying.value) return
        fetch(token, clearConfirmState = true)
    }

    /**
     * Re-fetch that prefers the active token and keeps the typed code and agreement, unlike query.
     */
    fun load() {
        val token = activeToken.ifBlank { normalizeToken(_tokenInput.value) }
        if (token.isEmpty() || _querying.value) return
        fetch(token, clearConfirmState = false)
    }

    fun onCodeChange(value: String) {
        // Keeps digits only and caps them at six, so "12a3 4567" becomes "123456".
        _code.value = value.filter { it.isDigit() }.take(CODE_LENGTH)
        _error.value = ""
    }

    fun setAgreed(value: Boolean) {
        _agreed.value = value
        _error.value = ""
    }

    fun sendCode() {
        val token = activeToken
        // activeToken is captured up front, so a later fetch for another token does not change the
        // token this request uses.
        if (token.isBlank() || _sending.value || _countdown.value > 0) return
        _sending.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                val result = GroupBuyMerchantApi.sendProviderDraftCode(token)
                _sentMobile.value = result.mobile
                // Starts the resend lockout from the server's expireSeconds.
                startCountdown(result.expireSeconds)
                // When the server returns a test code, it is auto-filled into the input and shown
                // in notice.
                if (result.testCode.isNotBlank()) {
                    _code.value = result.testCode.take(CODE_LENGTH)
                    _notice.value = "本地联调验证码：${result.testCode}"
                    if (AppConfig.App.debug) {
                        println("🟢 [$TAG] 本地调试模式：代提确认验证码已自动填入")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen is not reported as an error.
                throw e
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 发送代提确认验证码失败: ${e.message}")
                }
            } finally {
                _sending.value = false
            }
        }
    }

    fun confirm() {
        val token = activeToken
        if (token.isBlank() || _actioning.value) return
        if (!_agreed.value) {
            _error.value = "请先阅读并同意入驻协议"
            return
        }
        // The field already holds digits only, so this really checks for fewer than six.
        if (_code.value.trim().length < CODE_LENGTH) {
            _error.value = "请输入 6 位验证码"
            return
        }
        _actioning.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                // The code is sent trimmed; it cannot contain spaces, since onCodeChange already
                // removed them.
                GroupBuyMerchantApi.confirmProviderDraft(token, _code.value.trim())
                AppToast.show("已确认由该服务商代您入驻")
                resetConfirmState()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 确认代提入驻失败: ${e.message}")
                }
            } finally {
                // The busy flag clears before the refresh, so buttons re-enable while the draft
                // reloads.
                _actioning.value = false
                // The draft is reloaded whether or not the confirm succeeded, so its state comes
                // from the server.
                refreshDraft(token)
            }
        }
    }

    fun reject(reason: String) {
        val token = activeToken
        if (token.isBlank() || _actioning.value) return
        _actioning.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.rejectProviderDraft(token, reason)
                AppToast.show("已拒绝该服务商的代提入驻")
                resetConfirmState()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 拒绝代提入驻失败: ${e.message}")
                }
            } finally {
                _actioning.value = false
                // As in confirm, the draft is refreshed after a success or a failure.
                refreshDraft(token)
            }
        }
    }

    /**
     * On success, activeToken, the input field and the draft are updated together. On a non-expiry
     * failure the draft is cleared and activeToken keeps its old value.
     */
    private fun fetch(token: String, clearConfirmState: Boolean) {
        _querying.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                val data = GroupBuyMerchantApi.getProviderDraft(token)
                activeToken = token
                _tokenInput.value = token
                _draft.value = data
                if (clearConfirmState) resetConfirmState()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _draft.value = null
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 查询代提草稿失败: ${e.message}")
                }
            } finally {
                _querying.value = false
            }
        }
    }

    /**
     * Refresh failures leave the current draft in place and show no error; only an expired session
     * is surfaced.
     */
    private suspend fun refreshDraft(token: String) {
        try {
            _draft.value = GroupBuyMerchantApi.getProviderDraft(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (!handleExpired(e) && AppConfig.App.debug) {
                println("🟡 [$TAG] 刷新代提草稿失败: ${e.message}")
            }
        }
    }

    private fun startCountdown(expireSeconds: Int) {
        countdownJob?.cancel()
        // The server value is clamped: 90 stays 90, 900 becomes 600, and -5 becomes 0. Zero ends
        // the lockout at once.
        val seconds = expireSeconds.coerceIn(0, 600)
        if (seconds <= 0) {
            _countdown.value = 0
            return
        }
        countdownJob = screenModelScope.launch {
            // For 60 it emits 60, 59 … 0 with one-second gaps. The delay after 0 is skipped, so
            // the job ends right after reaching zero.
            for (remaining in seconds downTo 0) {
                _countdown.value = remaining
                if (remaining > 0) delay(1000)
            }
        }
    }

    private fun resetConfirmState() {
        // Cancelling the timer lets a new code be requested at once. This runs after a successful
        // confirm or reject and after a query that succeeds.
        countdownJob?.cancel()
        countdownJob = null
        _code.value = ""
        _agreed.value = false
        _countdown.value = 0
        _sentMobile.value = ""
        _notice.value = ""
    }

    private fun handleExpired(e: Throwable): Boolean {
        // Treats the dedicated session exception, or any API error with HTTP 401, as an expired
        // session.
        val expired = e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }

    // 允许直接粘贴链接：取最后一个 '/' 之后的部分作为确认码
    private fun normalizeToken(raw: String): String =
        raw.trim().substringAfterLast('/').trim()

    companion object {
        private const val TAG = "GBProviderDraftClaim"
        // The "6 位" message in confirm is written separately from this constant.
        private const val CODE_LENGTH = 6
    }
}
