/*
 * Drives the screen for linking two group-buy stores: the merchant invites another store, answers
 * invitations they have received, and revokes links. All screen state is exposed as read-only
 * StateFlows over private MutableStateFlows. Each action (submit, accept, reject, revoke) starts a
 * coroutine in screenModelScope, calls GroupBuyMerchantApi, shows a toast on success and then
 * calls load() to refetch both lists. Accept, reject and revoke share `_actioningId` as a
 * one-at-a-time lock, while submit has its own `_submitting` guard. A missing session or a 401
 * response sets `_expired` instead of an error message, and revoke() is meant to follow
 * requestRevoke() once the user has confirmed.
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
 * 店铺邀请 ScreenModel。
 * 输入对象可为手机号、荟音号或 8 位店铺码；以 target_type=auto 发起邀请，并处理收到邀请的接受 / 拒绝与撤销。
 */
class GroupBuyMerchantStoreLinkScreenModel : ScreenModel {

    // ===== 角色 =====
    private val _role = MutableStateFlow(GroupBuyMerchantSession.role())
    val role: StateFlow<String> = _role.asStateFlow()
    /**
     * Reads the role flow each time it is used; the role is taken from the session once, at
     * construction, and nothing here writes `_role` again.
     */
    private val isOwner: Boolean get() = _role.value == "owner"

    // ===== 发起邀请表单 =====
    private val _target = MutableStateFlow("")
    val target: StateFlow<String> = _target.asStateFlow()
    private val _targetHint = MutableStateFlow("")            // 识别提示：已识别手机号 / 已识别店铺码 / 将按荟音号查找
    val targetHint: StateFlow<String> = _targetHint.asStateFlow()
    private val _inviteStoreName = MutableStateFlow("")       // 邀请店铺名称（必填，需与对方店铺名一致）
    val inviteStoreName: StateFlow<String> = _inviteStoreName.asStateFlow()
    private val _remark = MutableStateFlow("")
    val remark: StateFlow<String> = _remark.asStateFlow()
    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    // ===== 列表 =====
    private val _outbound = MutableStateFlow<List<GroupBuyMerchantStoreLink>>(emptyList())
    val outbound: StateFlow<List<GroupBuyMerchantStoreLink>> = _outbound.asStateFlow()
    private val _inbound = MutableStateFlow<List<GroupBuyMerchantStoreLink>>(emptyList())
    val inbound: StateFlow<List<GroupBuyMerchantStoreLink>> = _inbound.asStateFlow()
    /**
     * Starts as true so the UI shows loading before the first load() coroutine finishes; init sets
     * it to false when no request is made.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()
    /**
     * Empty means idle; any non-empty value makes accept, reject and revoke return without doing
     * anything.
     */
    private val _actioningId = MutableStateFlow("")          // 正在处理的行 ID（按钮 loading）
    val actioningId: StateFlow<String> = _actioningId.asStateFlow()
    private val _confirmRevokeId = MutableStateFlow("")      // 待确认解绑的行 ID（弹框）
    val confirmRevokeId: StateFlow<String> = _confirmRevokeId.asStateFlow()

    // ===== 登录过期兜底 =====
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * Set by the first onBecomeTop() call, because init has already loaded the lists.
     */
    private var topSeen = false

    /**
     * With no valid session, no request is sent: the screen goes straight to the expired state
     * with loading off.
     */
    init {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
        } else {
            load()
        }
    }

    /** 首次位于顶层跳过，之后再回到顶层时刷新一次（加载中则跳过） */
    fun onBecomeTop() {
        if (!topSeen) {
            topSeen = true
            return
        }
        // load() itself has no in-flight guard, so this check is what stops a second parallel
        // fetch when the screen regains focus.
        if (!_loading.value) load()
    }

    fun onTargetChange(value: String) {
        // Only leading spaces are dropped, so trailing spaces typed mid-word survive; the value is
        // then capped at 32 characters. The hint is computed from this stored value, not from the
        // raw input.
        _target.value = value.trimStart().take(32)
        _targetHint.value = detectTargetHint(_target.value)
        _error.value = ""
    }
    /**
     * Each edit clears any shown error; the store name is capped at 128 characters and the remark
     * at 255.
     */
    fun onInviteStoreNameChange(value: String) { _inviteStoreName.value = value.take(128); _error.value = "" }
    fun onRemarkChange(value: String) { _remark.value = value.take(255); _error.value = "" }

    /** 自邀识别的本地提示（最终识别由后端完成）：8 位店铺码 / 11 位数字手机号 / 否则按荟音号 */
    private fun detectTargetHint(raw: String): String {
        val v = raw.trim()
        if (v.isEmpty()) return ""
        // Uppercasing lets lowercase input match the charset, e.g. "ab3k7mnp" becomes "AB3K7MNP"
        // and gets the store-code hint. The store-code test runs first, so "23456789" counts as a
        // store code, while "12345678" fails (1 is not in the set) and gets the user-number hint.
        val up = v.uppercase()
        if (up.length == STORE_CODE_LENGTH && up.all { it in STORE_CODE_CHARS }) return "已识别为店铺码：$up"
        if (v.length == 11 && v.all { it.isDigit() }) return "已识别为手机号"
        return "将按荟音号查找"
    }

    /** 拉取发起 + 收到列表 */
    fun load() {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            return
        }
        // The flags are reset synchronously before launching, so the UI shows loading at once.
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // Requests run one after another: if the outbound call throws, the inbound call is
                // skipped and `_inbound` keeps its previous list.
                _outbound.value = GroupBuyMerchantApi.listOutboundStoreLinks().list
                // 收到的邀请仅 owner 拉取，其余角色置空
                _inbound.value = if (isOwner) GroupBuyMerchantApi.listInboundStoreLinks().list else emptyList()
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation is not shown as a load error.
                throw e
            } catch (e: Throwable) {
                // On expiry the error text is skipped, but the finally block still turns loading
                // off.
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载店铺邀请失败: ${e.message}")
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * 发起邀请：target_type=auto，由后端识别手机号/店铺码/荟音号并发出邀请。
     * 发出后待对方接受才成为连锁商铺。
     */
    fun submit() {
        if (_submitting.value) return
        // Only the target is trimmed before sending; the store name is checked with isBlank but
        // sent exactly as stored, as is the remark.
        val t = _target.value.trim()
        if (t.isEmpty()) { _error.value = "请输入邀请对象的手机号或荟音号"; return }
        if (_inviteStoreName.value.isBlank()) { _error.value = "请填写邀请店铺名称（需与对方店铺名称一致）"; return }
        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val created = GroupBuyMerchantApi.createStoreLink(
                    t,
                    "auto",
                    _inviteStoreName.value,
                    _remark.value,
                )
                // The backend reports how it resolved the "auto" target; an unknown type falls
                // back to a generic label.
                val hintTarget = when (created.targetType) {
                    "store_code" -> "店铺码"
                    "user_no" -> "荟音号"
                    "mobile" -> "手机号"
                    else -> "邀请对象"
                }
                AppToast.show("已按${hintTarget}发出邀请，对方同意后即成为连锁商铺")
                // The form is cleared only after a successful create, so on failure the user keeps
                // what they typed.
                _target.value = ""
                _targetHint.value = ""
                _inviteStoreName.value = ""
                _remark.value = ""
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                if (handleExpired(e)) return@launch
                // 接口返回的错误信息直接展示
                _error.value = e.serverMessage.ifBlank { "发起邀请失败，请稍后重试" }
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 发起店铺邀请失败: ${e.message}")
            } finally {
                _submitting.value = false
            }
        }
    }

    /** 接受收到的邀请，成功后两家商铺成为连锁 */
    fun accept(link: GroupBuyMerchantStoreLink) {
        // Only one row action can run at a time; taps on any row are ignored while another action
        // is in flight.
        if (_actioningId.value.isNotEmpty()) return
        _actioningId.value = link.id
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.acceptStoreLink(link.id)
                AppToast.show("已接受邀请，两家商铺已成为连锁，团购券可通用")
                // load() launches its own coroutine and returns at once, so the finally block
                // clears `_actioningId` before the refreshed lists arrive.
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                if (handleExpired(e)) return@launch
                _error.value = e.serverMessage.ifBlank { "接受邀请失败" }
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 接受店铺邀请失败: ${e.message}")
            } finally {
                _actioningId.value = ""
            }
        }
    }

    fun reject(link: GroupBuyMerchantStoreLink) {
        if (_actioningId.value.isNotEmpty()) return
        _actioningId.value = link.id
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.rejectStoreLink(link.id)
                AppToast.show("已拒绝邀请")
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                if (handleExpired(e)) return@launch
                _error.value = e.serverMessage.ifBlank { "拒绝邀请失败" }
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 拒绝店铺邀请失败: ${e.message}")
            } finally {
                _actioningId.value = ""
            }
        }
    }

    /** 请求解绑/撤销：仅记录待确认的行（弹框），用户确认后由 revoke() 调接口 */
    fun requestRevoke(link: GroupBuyMerchantStoreLink) {
        // Only records which row awaits confirmation; no request is sent until revoke() is called.
        _confirmRevokeId.value = link.id
    }

    fun cancelRevoke() {
        _confirmRevokeId.value = ""
    }

    /** 用户已确认：状态为 20 时为解除绑定（代管账号停用），否则为撤销邀请 */
    fun revoke(link: GroupBuyMerchantStoreLink) {
        if (_actioningId.value.isNotEmpty()) return
        _actioningId.value = link.id
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.revokeStoreLink(link.id)
                // The same API call is made in both cases; status 20 of the passed-in link only
                // chooses the toast text.
                val msg = if (link.status == 20)
                    "已解除绑定，代管账号已停用"
                else
                    "已撤销邀请"
                AppToast.show(msg)
                // Cleared only on success; on failure the pending ID stays set along with the
                // error text.
                _confirmRevokeId.value = ""
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                if (handleExpired(e)) return@launch
                _error.value = e.serverMessage.ifBlank { "撤销失败" }
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 撤销店铺邀请失败: ${e.message}")
            } finally {
                _actioningId.value = ""
            }
        }
    }

    private fun handleExpired(e: Throwable): Boolean {
        // Expiry means either the dedicated session exception or an ApiException with code 401.
        // Returning true tells callers to skip their own error text.
        val expired = e is GroupBuyMerchantSessionExpiredException || (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }

    companion object {
        private const val TAG = "GBMerchantStoreLink"
        private const val STORE_CODE_LENGTH = 8
        /** 8 位店铺码字符集（去 0/O/1/I 易混淆） */
        private const val STORE_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
