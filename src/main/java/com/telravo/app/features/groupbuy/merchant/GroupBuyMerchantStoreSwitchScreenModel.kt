/*
 * Drives a screen for switching between group-buy merchant stores, keeping the local session list,
 * the server's accepted store links, and loading, error, in-progress, expired and done flags as
 * state flows for the UI to observe. Every server call runs in `screenModelScope` and reports
 * failure through the error flag or, on session expiry or HTTP 401, through the expired flag.
 * `_actioningId` is set while `enter` or a server-side `remove` runs, so a second tap is ignored
 * until its `finally` clears the id. `switchToLocal` and `enter` end by setting `switchDone`,
 * which the UI can react to.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantStoreLink
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 连锁门店切换逻辑。本 ScreenModel 负责：
 *  - 展示本地 session 列表（切换来源）；
 *  - 拉服务端已接受绑定的连锁商铺（[GroupBuyMerchantApi.listOutboundStoreLinks] 过滤 status=20）；
 *  - 切到一个本地已有有效 token 的门店：直接激活；
 *  - 从服务端进入门店：调用 switch 接口，取新的 token 等信息落本地 session；
 *  - 移除本地记录 / 解除连锁绑定。
 */
class GroupBuyMerchantStoreSwitchScreenModel : ScreenModel {

    companion object {
        private const val TAG = "GBMerchantStoreSwitch"
    }

    /** 本地 session 列表；刷新、进入门店或移除后更新。 */
    private val _sessions = MutableStateFlow(GroupBuyMerchantSession.sessions())
    val sessions: StateFlow<List<GroupBuyMerchantSessionEntry>> = _sessions.asStateFlow()

    /** 服务端「已接受」的连锁商铺列表（status=20）。 */
    private val _acceptedLinks = MutableStateFlow<List<GroupBuyMerchantStoreLink>>(emptyList())
    val acceptedLinks: StateFlow<List<GroupBuyMerchantStoreLink>> = _acceptedLinks.asStateFlow()

    /**
     * Starts true so the UI shows loading at once; init either starts a refresh or marks expiry
     * and clears it.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * An empty string means no error; each action clears it before starting.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /** 正在操作的门店 key（session.id 或 link.id）；非空时忽略新的操作。 */
    private val _actioningId = MutableStateFlow("")
    val actioningId: StateFlow<String> = _actioningId.asStateFlow()

    /** 登录态失效。 */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /** 切换成功（本地激活 / 进入代管门店）。 */
    private val _switchDone = MutableStateFlow(false)
    val switchDone: StateFlow<Boolean> = _switchDone.asStateFlow()

    /**
     * With no valid active session, nothing is fetched and the screen goes straight to the expired
     * state.
     */
    init {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
        } else {
            refresh()
        }
    }

    /** 页面回到顶层时调用：首次仅做记录，之后若不在加载中则重新刷新。 */
    fun onBecomeTop() {
        // The first call is skipped because init has already refreshed, so data is reloaded only
        // on later returns to the top.
        if (!topSeen) {
            topSeen = true
            return
        }
        if (_loading.value) return
        refresh()
    }

    /**
     * Property initializers and init blocks run in declaration order, so this is set after init;
     * init never reads it.
     */
    private var topSeen = false

    fun refresh() {
        // 先立即回显本地 session
        _sessions.value = GroupBuyMerchantSession.sessions()
        _loading.value = true
        _error.value = ""
        // Nothing stops two refreshes from running together; the last one to finish sets the links
        // and loading flag.
        screenModelScope.launch {
            try {
                val resp = GroupBuyMerchantApi.listOutboundStoreLinks()
                // Only links with status 20 are kept; for example, statuses [10, 20, 30] keep just
                // the 20 entry.
                _acceptedLinks.value = resp.list.filter { it.status == 20 }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                if (handleExpired(cause)) return@launch
                _error.value = cause.gbMerchantErrorText()
                if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] 加载已接受的代管门店失败: ${cause.message}")
            } finally {
                // Runs on success, failure, expiry and cancellation, so loading never stays stuck
                // at true.
                _loading.value = false
            }
        }
    }

    /**
     * 切到一个本地已有有效 token 的门店：令该 session 成为当前激活并置 [switchDone]。不调服务端。
     */
    fun switchToLocal(session: GroupBuyMerchantSessionEntry) {
        // Local switching is refused while a server action is running for any store.
        if (_actioningId.value.isNotEmpty()) return
        if (!session.isValid()) {
            _error.value = "该店铺登录态已过期，请重新登录或移除"
            return
        }
        // `switchTo` returns false when the id cannot be activated, for example when the list
        // changed since it was shown.
        if (!GroupBuyMerchantSession.switchTo(session.id)) {
            _error.value = "切换失败，请刷新后重试"
            return
        }
        _error.value = ""
        _switchDone.value = true
    }

    /**
     * 从服务端进入一家已接受的代管门店：调用 switch 接口取 token 等信息，
     * 保存为本地 session 后置 [switchDone]。
     */
    fun enter(link: GroupBuyMerchantStoreLink) {
        if (_actioningId.value.isNotEmpty()) return
        // Set before the coroutine launches, so a second `enter` during the request returns at the
        // guard.
        _actioningId.value = link.id
        _error.value = ""
        screenModelScope.launch {
            try {
                val resp = GroupBuyMerchantApi.switchStoreLink(link.id)
                // A blank token or a non-positive expiry counts as failure; nothing is saved and
                // `switchDone` stays false.
                if (resp.token.isBlank() || resp.expireAt <= 0L) {
                    _error.value = "切换失败：服务端未返回有效登录态"
                } else {
                    // Falls back to the tapped link's id when the response leaves `linkId` blank.
                    val linkId = resp.linkId.ifBlank { link.id }
                    GroupBuyMerchantSession.saveDelegate(
                        linkId,
                        resp.account?.id.orEmpty(),
                        resp.merchant?.id.orEmpty(),
                        resp.token,
                        resp.expireAt,
                        resp.merchant?.displayName.orEmpty().ifBlank { link.targetMerchantName },
                        link.displayStoreName,
                        resp.account?.role.orEmpty(),
                    )
                    // Re-read after saving so the list shows the new delegate session.
                    _sessions.value = GroupBuyMerchantSession.sessions()
                    AppToast.show("已切换到${link.displayStoreName.ifBlank { "连锁商铺" }}")
                    _switchDone.value = true
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (cause: ApiException) {
                // A 401 is treated as expiry; other API errors show the server message or a
                // default text.
                if (handleExpired(cause)) return@launch
                _error.value = cause.serverMessage.ifBlank { "进入代管门店失败" }
            } catch (cause: Throwable) {
                if (handleExpired(cause)) return@launch
                _error.value = cause.gbMerchantErrorText()
                if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] 进入代管门店失败: ${cause.message}")
            } finally {
                // Always clears the in-progress key, so new actions are accepted after success or
                // any failure.
                _actioningId.value = ""
            }
        }
    }

    /**
     * 移除一个切换来源：有 linkId 且登录态有效的，先调 revoke 解除连锁绑定，成功后再移除本地记录；
     * 否则仅清本地。
     */
    fun remove(session: GroupBuyMerchantSessionEntry) {
        if (_actioningId.value.isNotEmpty()) return
        val linkId = session.linkId
        // Without a link id or a valid token there is no server binding to revoke, so only the
        // local record is dropped, with no request.
        if (linkId.isBlank() || !session.isValid()) {
            // 无服务端绑定可解除（过期 session / 无 linkId）：仅清本地
            dropLocal(session)
            return
        }
        // The key is the session id, while `enter` uses the link id.
        _actioningId.value = session.id
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.revokeStoreLink(linkId)
                AppToast.show("已解除绑定")
                // `dropLocal` runs only after revoke succeeds and may set expired; in that case
                // the following refresh is skipped.
                dropLocal(session)
                // 仍在登录态时刷新列表
                if (!_expired.value) refresh()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (cause: ApiException) {
                if (handleExpired(cause)) return@launch
                _error.value = cause.serverMessage.ifBlank { "解除绑定失败，请稍后重试" }
            } catch (cause: Throwable) {
                if (handleExpired(cause)) return@launch
                _error.value = cause.gbMerchantErrorText()
                if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] 解除绑定失败: ${cause.message}")
            } finally {
                _actioningId.value = ""
            }
        }
    }

    /**
     * Sets the expired flag when no sessions remain or when the active session is no longer valid
     * after the removal.
     */
    private fun dropLocal(session: GroupBuyMerchantSessionEntry) {
        GroupBuyMerchantSession.removeSession(session.id)
        _sessions.value = GroupBuyMerchantSession.sessions()
        // 已无本地会话 → 视为登录失效
        if (_sessions.value.isEmpty()) {
            _expired.value = true
        } else if (!GroupBuyMerchantSession.isValid()) {
            // 当前激活会话已失效
            _expired.value = true
        }
    }

    /**
     * Returns true and sets the expired flag for the session-expired exception or an
     * `ApiException` with code 401; callers then return without setting an error message.
     */
    private fun handleExpired(error: Throwable): Boolean {
        if (error is GroupBuyMerchantSessionExpiredException ||
            (error is ApiException && error.code == 401)
        ) {
            _expired.value = true
            return true
        }
        return false
    }
}
