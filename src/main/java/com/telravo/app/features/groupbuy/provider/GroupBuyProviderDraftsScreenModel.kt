/*
 * Backs a screen that lists service-provider onboarding drafts and lets the user resend the
 * confirmation SMS, cancel, submit or confirm a draft with an SMS code. The UI observes the
 * read-only StateFlows, while each action calls GroupBuyProviderApi inside screenModelScope and
 * then calls load to refresh the list. The non-blank actingId lets only one action run at a time,
 * and loadSeq discards the results of outdated loads. A session-expired or 401 failure sets
 * expired instead of an error message.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderDraft
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 服务提供者「入驻草稿」ScreenModel。
 */
class GroupBuyProviderDraftsScreenModel : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyProviderDrafts"
    }

    /**
     * Starts true because init begins a load at once.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _list = MutableStateFlow<List<GroupBuyProviderDraft>>(emptyList())
    val list: StateFlow<List<GroupBuyProviderDraft>> = _list.asStateFlow()

    /**
     * -1 lists every status; any other value is passed to the API as the status filter.
     */
    private val _statusFilter = MutableStateFlow<Int>(-1) // -1 = 全部
    val statusFilter: StateFlow<Int> = _statusFilter.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /** 正在执行重发/撤销/提交的草稿 id，防重复点击 */
    private val _actingId = MutableStateFlow("")
    val actingId: StateFlow<String> = _actingId.asStateFlow()

    /**
     * Incremented by each load; only the most recent load may write list, error or loading.
     */
    private var loadSeq = 0

    init {
        load()
    }

    fun setStatusFilter(value: Int) {
        _statusFilter.value = value
        load()
    }

    fun load() {
        // If load 1 is still running when load 2 starts, loadSeq is 2, so load 1's result, error
        // and loading reset are all ignored.
        val seq = ++loadSeq
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val statusValue = _statusFilter.value
                val status = if (statusValue == -1) null else statusValue
                val drafts = GroupBuyProviderApi.listDrafts(status = status, pageSize = 50).list
                if (seq == loadSeq) _list.value = drafts
            } catch (e: Throwable) {
                // Returning here skips the error text, but the finally block still runs and clears
                // loading.
                if (handleExpired(e)) return@launch
                if (seq == loadSeq) _error.value = e.gbMerchantErrorText()
                logWarn("加载草稿失败: ${e.message}")
            } finally {
                if (seq == loadSeq) _loading.value = false
            }
        }
    }

    /** 重发确认短信；成功提示后刷新列表。 */
    fun resend(draftId: String) {
        // A blank actingId means idle; while any draft is busy, further taps on any draft are
        // ignored.
        if (_actingId.value.isNotBlank()) return
        _actingId.value = draftId
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                val resp = GroupBuyProviderApi.resendDraft(draftId)
                // A non-blank testCode is shown in the notice so the code can be entered without a
                // real SMS.
                _notice.value = if (resp.testCode.isNotBlank()) {
                    "确认短信已发送（测试验证码 ${resp.testCode}）"
                } else {
                    "确认短信已重新发送"
                }
                // load launches its own coroutine and is not awaited, so actingId clears before
                // the refreshed list arrives.
                load()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                logWarn("重发确认短信失败: ${e.message}")
            } finally {
                _actingId.value = ""
            }
        }
    }

    fun cancel(draftId: String, onDone: () -> Unit) {
        if (_actingId.value.isNotBlank()) return
        _actingId.value = draftId
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.cancelDraft(draftId)
                load()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                logWarn("撤销草稿失败: ${e.message}")
            } finally {
                _actingId.value = ""
                // Being in finally, onDone runs after success, failure and session expiry alike.
                onDone()
            }
        }
    }

    /** 提交入驻申请，成功后刷新列表。 */
    fun submit(draftId: String, onDone: () -> Unit) {
        if (_actingId.value.isNotBlank()) return
        _actingId.value = draftId
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.submitDraft(draftId)
                _notice.value = "已提交入驻，等待平台审核"
                load()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                logWarn("提交入驻失败: ${e.message}")
            } finally {
                _actingId.value = ""
                // As in cancel, onDone runs whatever the outcome.
                onDone()
            }
        }
    }

    /**
     * 输入短信验证码确认提交。
     * 成功后提示「等待平台审核」并刷新列表。
     */
    fun confirmSubmit(draftId: String, code: String, onDone: () -> Unit) {
        if (_actingId.value.isNotBlank()) return
        _actingId.value = draftId
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.confirmSubmitDraft(draftId, code)
                _notice.value = "已提交入驻，等待平台审核"
                load()
                // Unlike cancel and submit, onDone runs only on success, so a wrong code leaves
                // the caller's input open with the error shown.
                onDone()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                logWarn("验证码确认提交失败: ${e.message}")
            } finally {
                _actingId.value = ""
            }
        }
    }

    /** 仅在调试构建下输出日志。 */
    private fun logWarn(message: String) {
        // Logs are printed only when AppConfig.App.debug is set.
        if (AppConfig.App.debug) {
            println("🟡 [$TAG] $message")
        }
    }

    /**
     * Returns true for GroupBuyProviderSessionExpiredException or an ApiException with code 401,
     * setting expired so that callers skip their own error text.
     */
    private fun handleExpired(e: Throwable): Boolean =
        if (e is GroupBuyProviderSessionExpiredException || (e is ApiException && e.code == 401)) {
            _expired.value = true
            true
        } else {
            false
        }
}
