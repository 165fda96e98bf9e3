/*
 * Keeps a group-buy provider's login state (token, expiry in seconds, provider and account ids,
 * name, role, region and audit status) in SettingsManager under fixed keys, and answers validity
 * and permission checks by reading those stored values on every call rather than from cached
 * fields. save writes the whole set, or clears everything when the token is empty; updateProfile
 * patches only profile fields, and only while a token is stored; clear removes every key.
 * bindAuthEvents, meant to be called once, wires AccountManager account changes and the
 * AppEventBus events AccountChanged, KickedOffline and TokenExpired to clear, so an account switch
 * or forced logout drops the provider session.
 */
package com.telravo.app.features.groupbuy.provider

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.currentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object GroupBuyProviderSession {

    private const val TAG = "GroupBuyProviderSession"

    /**
     * Seconds taken off the stored expiry in isValid, so a token counts as expired one minute
     * before its recorded expiry time.
     */
    const val CLOCK_MARGIN_SECONDS = 60L

    private const val KEY_TOKEN = "groupbuy_provider_token"
    private const val KEY_EXPIRE_AT = "groupbuy_provider_token_expire_at"
    private const val KEY_PROVIDER_ID = "groupbuy_provider_id"
    private const val KEY_ACCOUNT_ID = "groupbuy_provider_account_id"
    private const val KEY_NAME = "groupbuy_provider_name"
    private const val KEY_ROLE = "groupbuy_provider_role"
    private const val KEY_REGION = "groupbuy_provider_region"
    private const val KEY_AUDIT = "groupbuy_provider_audit_status"

    /**
     * Set by the first bindAuthEvents call; later calls return early, so the listener and the
     * event collector are registered only once.
     */
    private var bound = false
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; nothing here cancels the
     * scope, so the event collector lives as long as this object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Every getter reads storage directly, so it reflects the latest save or clear; a missing key
     * yields the empty string or 0.
     */
    fun token(): String = SettingsManager.get(KEY_TOKEN, "")
    fun expireAt(): Long = SettingsManager.get(KEY_EXPIRE_AT, 0L)
    fun providerID(): String = SettingsManager.get(KEY_PROVIDER_ID, "")
    fun accountID(): String = SettingsManager.get(KEY_ACCOUNT_ID, "")
    fun providerName(): String = SettingsManager.get(KEY_NAME, "")
    fun role(): String = SettingsManager.get(KEY_ROLE, "")
    fun region(): String = SettingsManager.get(KEY_REGION, "")
    fun auditStatus(): Int = SettingsManager.get(KEY_AUDIT, 0)

    /**
     * Compares in seconds: with expireAt = 1000 the session is valid only while nowSeconds < 940,
     * and at 940 it returns false. An empty token or a non-positive expiry is never valid.
     */
    fun isValid(nowSeconds: Long = currentTimeMillis() / 1000L): Boolean {
        if (token().isEmpty()) return false
        val expireAt = expireAt()
        if (expireAt <= 0L) return false
        return nowSeconds < expireAt - CLOCK_MARGIN_SECONDS
    }

    /**
     * Roles are exact, case-sensitive strings: "owner" passes all three checks, "manager" only
     * canExtend, "finance" only canWithdraw, and any other value, including empty, passes none.
     */
    fun isOwner(): Boolean = role() == "owner"

    fun canExtend(): Boolean {
        val role = role()
        return role == "owner" || role == "manager"
    }

    fun canWithdraw(): Boolean {
        val role = role()
        return role == "owner" || role == "finance"
    }

    /**
     * Only the token is checked; every other field is written as given, so omitted arguments
     * overwrite earlier stored values with empty strings or 0.
     */
    fun save(
        token: String,
        expireAt: Long,
        providerID: String = "",
        accountID: String = "",
        providerName: String = "",
        role: String = "",
        region: String = "",
        auditStatus: Int = 0,
    ) {
        // An empty token counts as logged out: all keys are removed and nothing is written.
        if (token.isEmpty()) {
            if (AppConfig.App.debug)
                println("🟡 [$TAG] save 收到空 token，按未登录处理")
            clear()
            return
        }
        SettingsManager.put(KEY_TOKEN, token)
        SettingsManager.put(KEY_EXPIRE_AT, expireAt)
        SettingsManager.put(KEY_PROVIDER_ID, providerID)
        SettingsManager.put(KEY_ACCOUNT_ID, accountID)
        SettingsManager.put(KEY_NAME, providerName)
        SettingsManager.put(KEY_ROLE, role)
        SettingsManager.put(KEY_REGION, region)
        SettingsManager.put(KEY_AUDIT, auditStatus)
        if (AppConfig.App.debug)
            println("🟢 [$TAG] 服务商登录态已保存: id=$providerID, role=$role, name=$providerName, audit=$auditStatus")
    }

    /**
     * A null or blank string leaves the stored value as it is, so a field can't be blanked this
     * way; auditStatus is written whenever it is non-null, 0 included.
     */
    fun updateProfile(
        providerName: String? = null,
        role: String? = null,
        region: String? = null,
        auditStatus: Int? = null,
    ) {
        // With no token stored nothing is written, so profile fields can't reappear after clear.
        if (token().isEmpty()) return
        providerName?.takeIf { it.isNotBlank() }?.let { SettingsManager.put(KEY_NAME, it) }
        role?.takeIf { it.isNotBlank() }?.let { SettingsManager.put(KEY_ROLE, it) }
        region?.takeIf { it.isNotBlank() }?.let { SettingsManager.put(KEY_REGION, it) }
        auditStatus?.let { SettingsManager.put(KEY_AUDIT, it) }
    }

    fun clear() {
        SettingsManager.remove(KEY_TOKEN)
        SettingsManager.remove(KEY_EXPIRE_AT)
        SettingsManager.remove(KEY_PROVIDER_ID)
        SettingsManager.remove(KEY_ACCOUNT_ID)
        SettingsManager.remove(KEY_NAME)
        SettingsManager.remove(KEY_ROLE)
        SettingsManager.remove(KEY_REGION)
        SettingsManager.remove(KEY_AUDIT)
        if (AppConfig.App.debug) println("🟢 [$TAG] 服务商登录态已清除")
    }

    /**
     * Two sources both lead to clear: the AccountManager listener and the AppEventBus collector.
     */
    fun bindAuthEvents() {
        if (bound) return
        bound = true
        AccountManager.addAccountChangeListener {
            if (AppConfig.App.debug) println("🟢 [$TAG] 账号切变，清理服务商登录态")
            clear()
        }
        // Collects on Dispatchers.Default for the scope's lifetime; events other than the three
        // listed are ignored.
        scope.launch {
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.AccountChanged,
                    is AppEvent.KickedOffline,
                    is AppEvent.TokenExpired,
                    -> {
                        if (AppConfig.App.debug)
                            println("🟢 [$TAG] 收到 ${event::class.simpleName}，清理服务商登录态")
                        clear()
                    }
                    else -> Unit
                }
            }
        }
        if (AppConfig.App.debug) println("🟢 [$TAG] 服务商账号事件清理已挂载")
    }
}
