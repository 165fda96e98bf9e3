/*
 * Holds the merchant token, its expiry time and the shop name in memory. It mirrors them to
 * SettingsManager under keys suffixed with the current account id, and publishes the expiry state
 * and shop name as StateFlows. Reads go through a lazy load from storage, while save and clear
 * update the cache, the flows and storage together. With no current account, values live only in
 * memory. bindAuthEvents wires an account listener and the event bus so that each matching auth
 * event runs clear and then MerchantIdentityManager.reset.
 */
package com.telravo.app.features.merchant

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.currentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家端独立 token 会话。
 *
 * 本对象只管理商家 token，不触碰用户端 token。
 * - isValid()：有 token 且未过期（提前 60s 视为过期，避免边界抖动）；
 * - expired：商家端登录态过期信号；
 * - 账号隔离：商家 token 按当前登录账号隔离存储；
 * - 绑定用户端认证事件（账号切换 / 踢线 / token 过期），命中即清理本商家端登录态
 *   与身份缓存。
 */
object MerchantSession {

    /**
     * Used only in the debug-only println messages.
     */
    private const val TAG = "MerchantSession"

    /**
     * These are base names; scopedKey appends "_" and the account id, so account "42" stores its
     * token under "merchant_token_42".
     */
    private const val KEY_TOKEN = "merchant_token"
    private const val KEY_EXPIRE_AT = "merchant_token_expire_at"
    private const val KEY_SHOP_NAME = "merchant_shop_name"

    /** 提前过期容差：距到期 60s 即视为已过期。 */
    private const val CLOCK_MARGIN_MS = 60_000L

    /** 协程作用域，用于订阅事件总线。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Starts true so collectors see "expired" before anything is loaded; ensureLoaded, save and
     * clear each set it again.
     */
    private val _expired = MutableStateFlow(true)
    /** 商家端登录态过期信号。 */
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    private val _shopName = MutableStateFlow("")
    val shopName: StateFlow<String> = _shopName.asStateFlow()

    /**
     * An empty string means no token, and isValid then returns false.
     */
    private var cachedToken: String = ""
    private var cachedExpireAt: Long = 0L

    /**
     * Once true, the cache is never re-read from storage; save and clear also set it, so their
     * in-memory values win over what is on disk.
     */
    private var loaded = false

    /**
     * Guards bindAuthEvents so the listener and the bus collector are attached only once.
     */
    private var bound = false

    /** 读取商家 token。 */
    fun token(): String {
        ensureLoaded()
        return cachedToken
    }

    /** token 是否有效（存在且未过期）。 */
    fun isValid(): Boolean {
        ensureLoaded()
        if (cachedToken.isEmpty()) return false
        if (cachedExpireAt <= 0L) return false
        // Example: with expiry at 1_000_000 ms, this is true only while the clock reads below
        // 940_000.
        return currentTimeMillis() < cachedExpireAt - CLOCK_MARGIN_MS
    }

    /**
     * 保存登录态。
     * @param token 商家 token
     * @param expiresInSeconds token 剩余有效秒数
     * @param shopName 店铺名
     */
    fun save(token: String, expiresInSeconds: Long, shopName: String) {
        if (token.isEmpty()) {
            if (AppConfig.App.debug) {
                System.out.println("🟡 [$TAG] save 收到空 token，按未登录处理（调用方应先判 status）")
            }
            clear()
            return
        }
        cachedToken = token
        // Example: 3600 s saved at time T gives T + 3_600_000; zero or negative seconds puts
        // expiry at or before now, so isValid is false at once.
        cachedExpireAt = currentTimeMillis() + expiresInSeconds * 1000L
        // Marks the cache loaded so a later token() or isValid() does not replace these values
        // with older ones from storage.
        loaded = true
        _shopName.value = shopName
        _expired.value = false

        val tokenKey = scopedKey(KEY_TOKEN)
        // A null key means no account id, so nothing is written and the session lasts only in
        // memory.
        if (tokenKey == null) {
            if (AppConfig.App.debug) {
                System.out.println("🟡 [$TAG] 当前无登录账号，merchant token 仅存内存、不落盘")
            }
            return
        }
        SettingsManager.put(tokenKey, cachedToken)
        // Each scopedKey call reads the account id again rather than reusing tokenKey's.
        SettingsManager.put(scopedKey(KEY_EXPIRE_AT)!!, cachedExpireAt)
        SettingsManager.put(scopedKey(KEY_SHOP_NAME)!!, shopName)

        if (AppConfig.App.debug) {
            System.out.println("🟢 [$TAG] " + "商家端登录态已保存，有效期 ${expiresInSeconds}s，店铺：$shopName")
        }
    }

    /** 清空登录态。不碰用户端 token。 */
    fun clear() {
        cachedToken = ""
        cachedExpireAt = 0L
        loaded = true
        _expired.value = true
        _shopName.value = ""
        // With no account, only the in-memory state and flows are reset.
        val tokenKey = scopedKey(KEY_TOKEN) ?: return
        SettingsManager.remove(tokenKey)
        SettingsManager.remove(scopedKey(KEY_EXPIRE_AT)!!)
        SettingsManager.remove(scopedKey(KEY_SHOP_NAME)!!)
    }

    /**
     * 绑定用户端认证事件，命中即清理本商家端登录态与身份缓存。
     * 覆盖换号 / 踢线 / token 过期三种会话失效场景。幂等。
     */
    fun bindAuthEvents() {
        if (bound) return
        bound = true
        // 账号切换监听
        AccountManager.addAccountChangeListener {
            if (AppConfig.App.debug) {
                System.out.println("🟢 [$TAG] 账号切变，清理商家端登录态与身份缓存")
            }
            clear()
            MerchantIdentityManager.reset()
        }
        // 事件总线：AccountChanged / KickedOffline / TokenExpired
        scope.launch {
            // Collects for the life of the Main-dispatcher scope; any other event type is ignored.
            AppEventBus.events.collect { event ->
                if (event is AppEvent.AccountChanged ||
                    event is AppEvent.KickedOffline ||
                    event is AppEvent.TokenExpired) {
                    if (AppConfig.App.debug) {
                        System.out.println("🟢 [$TAG] 收到 ${event::class.simpleName}，清理商家端登录态与身份缓存")
                    }
                    clear()
                    MerchantIdentityManager.reset()
                }
            }
        }
        if (AppConfig.App.debug) {
            System.out.println("🟢 [$TAG] 商家端事件清理已挂载")
        }
    }

    /** 懒加载：首次访问从当前账号隔离 key 读取磁盘持久化的商家 token。 */
    private fun ensureLoaded() {
        if (loaded) return
        // Set before reading, so with no account the cache stays empty and storage is not tried
        // again on later calls.
        loaded = true
        val tokenKey = scopedKey(KEY_TOKEN) ?: return
        // The defaults "" and 0L make missing keys count as no valid token.
        cachedToken = SettingsManager.get(tokenKey, "")
        cachedExpireAt = SettingsManager.get(scopedKey(KEY_EXPIRE_AT)!!, 0L)
        _shopName.value = SettingsManager.get(scopedKey(KEY_SHOP_NAME)!!, "")
        // 同步过期信号
        _expired.value = !isValidUnlocked()
    }

    /** 不触发加载的 isValid，避免 ensureLoaded 内部递归。 */
    private fun isValidUnlocked(): Boolean {
        if (cachedToken.isEmpty()) return false
        if (cachedExpireAt <= 0L) return false
        return currentTimeMillis() < cachedExpireAt - CLOCK_MARGIN_MS
    }

    private fun scopedKey(base: String): String? {
        val accountId = AccountManager.getCurrentAccountId()
        // Both a null and an empty account id yield no key.
        if (accountId.isNullOrEmpty()) return null
        return "${base}_$accountId"
    }
}
