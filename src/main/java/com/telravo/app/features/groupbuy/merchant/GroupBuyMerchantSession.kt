/*
 * Keeps the merchant sessions in memory and stores them in SettingsManager: a JSON list of all
 * sessions, the active session id, and four single-value keys that mirror the active session. The
 * cache is filled on the first read by ensureLoaded, and every change then calls persist, which
 * rewrites both stored forms. save, saveRoot, saveDelegate and upsertSession add or replace
 * sessions; switchTo and removeSession move the active id. bindAuthEvents hooks account and auth
 * events so that they wipe everything through clear.
 */
package com.telravo.app.features.groupbuy.merchant

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 团购商家端登录态（多会话）
 *
 * - 支持多会话切换、委派代入；
 * - token / merchantName / role 走 KV 持久化：
 *   - 主 key：groupbuy_merchant_sessions（JSON 数组，全部已登录商家会话）
 *   - 主 key：groupbuy_merchant_active_session（当前 active 会话 id）
 *   - 旧 key（groupbuy_merchant_token 等）作为"当前 active 会话"的镜像同步写回。
 */
object GroupBuyMerchantSession {

    private const val TAG = "GroupBuyMerchantSession"

    /**
     * Single-value keys that mirror the active session; they are also read once to migrate data
     * when the session list is empty.
     */
    private const val KEY_TOKEN = "groupbuy_merchant_token"
    private const val KEY_EXPIRE_AT = "groupbuy_merchant_token_expire_at"
    private const val KEY_NAME = "groupbuy_merchant_name"
    private const val KEY_ROLE = "groupbuy_merchant_role"
    private const val KEY_SESSIONS = "groupbuy_merchant_sessions"
    private const val KEY_ACTIVE = "groupbuy_merchant_active_session"

    /** 根会话 id。 */
    private const val ROOT_SESSION_ID = "self"

    /** 时钟安全边际（秒）。 */
    const val CLOCK_MARGIN_SECONDS = 60L

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Read it only after ensureLoaded, except in save and clear, which replace it completely and
     * set loaded themselves.
     */
    private var cachedSessions: MutableList<GroupBuyMerchantSessionEntry> = mutableListOf()
    private var cachedActiveId: String = ""
    /**
     * ensureLoaded sets this before it reads storage, so a failed decode is not tried again during
     * this process.
     */
    private var loaded: Boolean = false
    private var bound: Boolean = false
    /**
     * The collector started in bindAuthEvents runs in this scope on Dispatchers.Main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 当前生效 token（active 会话）。 */
    fun token(): String = activeSession()?.token.orEmpty()

    /** 当前生效商家名（active 会话）。 */
    fun merchantName(): String = activeSession()?.merchantName.orEmpty()

    /** 当前生效角色（active 会话）。 */
    fun role(): String = activeSession()?.role.orEmpty()

    /** 当前 active 会话 token 是否仍有效。 */
    fun isValid(): Boolean = activeSession()?.isValid() == true

    /** 当前激活会话。 */
    fun activeSession(): GroupBuyMerchantSessionEntry? {
        ensureLoaded()
        // If the stored id matches no session, the first session is returned. For example, an
        // active id of "" with sessions [A, B] returns A.
        return cachedSessions.find { it.id == cachedActiveId } ?: cachedSessions.firstOrNull()
    }

    /** 已登录的所有商家会话列表（根会话 + 委派代入）。 */
    fun sessions(): List<GroupBuyMerchantSessionEntry> {
        ensureLoaded()
        // Returns a copy, so callers cannot change the cache through it.
        return cachedSessions.toList()
    }

    /**
     * 保存登录 Token 等商家端态：以单个"根会话"覆盖全部已有会话，并设为 active。
     */
    fun save(token: String, expireAt: Long, merchantName: String, role: String) {
        // An empty token wipes every session and key instead of storing an entry.
        if (token.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] save 收到空 token，按未登录处理")
            clear()
            return
        }
        val entry = GroupBuyMerchantSessionEntry(
            id = ROOT_SESSION_ID,
            label = merchantName,
            merchantName = merchantName,
            role = role,
            token = token,
            expireAt = expireAt
        )
        // Replaces the whole list, so delegate sessions are dropped. Setting loaded stops a later
        // ensureLoaded from reading the old stored list back over this one.
        cachedSessions = mutableListOf(entry)
        cachedActiveId = entry.id
        loaded = true
        persist()
        if (AppConfig.App.debug) {
            println("🟢 [$TAG] 团购商家登录态已保存，role=$role, name=$merchantName")
        }
    }

    /** 更新/新增根会话并切为 active 会话，其他会话保留。 */
    fun saveRoot(token: String, expireAt: Long, merchantName: String, role: String) {
        if (token.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] saveRoot 收到空 token，按未登录处理")
            clear()
            return
        }
        // Loading first keeps the stored delegate sessions; without it the list would hold only
        // this root entry and persist would overwrite them.
        ensureLoaded()
        val entry = GroupBuyMerchantSessionEntry(
            id = ROOT_SESSION_ID,
            label = merchantName,
            merchantName = merchantName,
            role = role,
            token = token,
            expireAt = expireAt
        )
        val index = cachedSessions.indexOfFirst { it.id == ROOT_SESSION_ID }
        // A new root is put at index 0, so the first-session fallbacks pick it.
        if (index >= 0) cachedSessions[index] = entry else cachedSessions.add(0, entry)
        cachedActiveId = ROOT_SESSION_ID
        persist()
        if (AppConfig.App.debug) {
            println("🟢 [$TAG] 团购商家根会话已更新，role=$role, name=$merchantName")
        }
    }

    /**
     * 按裸字段保存委派代入商家的团购端会话，并切为 active 会话。
     * 已存在同 id 的会话会被覆盖。
     */
    fun saveDelegate(
        linkId: String,
        accountId: String,
        merchantId: String,
        token: String,
        expireAt: Long,
        merchantName: String,
        storeName: String,
        role: String
    ) {
        // Unlike save and saveRoot, an empty token here changes nothing and clears nothing.
        if (token.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] saveDelegate 收到空 token，忽略")
            return
        }
        // Id choice: linkId "L1" gives "L1"; a blank linkId with accountId "A9" gives "A9"; if
        // both are blank the id is "self", and this delegate entry replaces the root session.
        val id = linkId.ifBlank { accountId.ifBlank { ROOT_SESSION_ID } }
        val entry = GroupBuyMerchantSessionEntry(
            id = id,
            label = storeName.ifBlank { merchantName },
            merchantName = merchantName,
            role = role,
            token = token,
            expireAt = expireAt,
            accountId = accountId,
            linkId = linkId,
            merchantId = merchantId,
            isDelegate = true
        )
        upsertSession(entry)
    }

    /**
     * 按实体更新/新增会话，并按 [makeActive] 决定是否立即切为 active 会话。
     * 空 token 视为移除该会话。
     */
    fun upsertSession(entry: GroupBuyMerchantSessionEntry, makeActive: Boolean = true) {
        // Removal uses entry.id as given, before the blank-id fallback below is applied.
        if (entry.token.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] upsertSession 收到空 token，按移除处理: id=${entry.id}")
            }
            removeSession(entry.id)
            return
        }
        ensureLoaded()
        // Same fallback chain as saveDelegate, but the entry's own id is tried first.
        val targetId = entry.id.ifBlank { entry.linkId.ifBlank { entry.accountId.ifBlank { ROOT_SESSION_ID } } }
        // The stored label is always replaced with the entry's displayName.
        val safeEntry = entry.copy(
            id = targetId,
            label = entry.displayName
        )
        val index = cachedSessions.indexOfFirst { it.id == targetId }
        if (index >= 0) {
            cachedSessions[index] = safeEntry
        } else {
            // New sessions go to the end; an existing id keeps its place in the list.
            cachedSessions.add(safeEntry)
        }
        // With makeActive = false the current active id stays, but the list is still persisted.
        if (makeActive) cachedActiveId = targetId
        persist()
        if (AppConfig.App.debug) {
            println("🟢 [$TAG] 团购商家会话已保存: id=$targetId, delegate=${safeEntry.isDelegate}, role=${safeEntry.role}")
        }
    }

    /**
     * 切换 active 会话为指定 id；目标必须存在且 token 仍有效。
     * @return 是否切换成功
     */
    fun switchTo(sessionId: String): Boolean {
        ensureLoaded()
        // If the id is unknown or the session is expired, the method returns false and changes
        // nothing, in memory or in storage.
        val target = cachedSessions.find { it.id == sessionId } ?: return false
        if (!target.isValid()) return false
        cachedActiveId = target.id
        persist()
        if (AppConfig.App.debug) {
            println("🟢 [$TAG] 已切换团购商家会话: id=${target.id}, name=${target.displayName}")
        }
        return true
    }

    /** 移除指定会话；若移除的是 active 会话，自动选下一个有效会话作为 active。 */
    fun removeSession(sessionId: String): Boolean {
        ensureLoaded()
        // Removes every entry with this id, so duplicates all go at once.
        val removed = cachedSessions.removeAll { it.id == sessionId }
        if (!removed) return false
        if (cachedActiveId == sessionId) {
            // The new active session is the first valid one, then the first at all, then "". For
            // example, removing active A from [A, B expired, C valid] makes C active.
            val nextActive = cachedSessions.firstOrNull { it.isValid() }
            cachedActiveId = nextActive?.id ?: cachedSessions.firstOrNull()?.id ?: ""
        }
        persist()
        if (AppConfig.App.debug) println("🟢 [$TAG] 已移除团购商家会话: id=$sessionId")
        return true
    }

    /** 清理全部商家会话态及其 KV。 */
    fun clear() {
        // Storage is cleared key by key instead of through persist, so the sessions and active
        // keys are removed rather than written as empty values.
        cachedSessions = mutableListOf()
        cachedActiveId = ""
        loaded = true
        SettingsManager.remove(KEY_TOKEN)
        SettingsManager.remove(KEY_EXPIRE_AT)
        SettingsManager.remove(KEY_NAME)
        SettingsManager.remove(KEY_ROLE)
        SettingsManager.remove(KEY_SESSIONS)
        SettingsManager.remove(KEY_ACTIVE)
        if (AppConfig.App.debug) println("🟢 [$TAG] 团购商家登录态已清除")
    }

    /** 绑定账号/鉴权事件：账号切换、被踢下线、token 过期时清理商家登录态（重复调用无效）。 */
    fun bindAuthEvents() {
        // Guards against registering the listener and the collector twice.
        if (bound) return
        bound = true
        AccountManager.addAccountChangeListener {
            if (AppConfig.App.debug) println("🟢 [$TAG] 账号切变，清理团购商家登录态")
            clear()
        }
        // The collector runs on Dispatchers.Main, so clear() runs on the UI thread for these events,
        // like the other session calls.
        scope.launch {
            // Only these three event types trigger a clear; all other events are ignored.
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.AccountChanged,
                    is AppEvent.KickedOffline,
                    is AppEvent.TokenExpired -> {
                        if (AppConfig.App.debug) {
                            println("🟢 [$TAG] 收到 ${event::class.simpleName}，清理团购商家登录态")
                        }
                        clear()
                    }
                    else -> {}
                }
            }
        }
        if (AppConfig.App.debug) println("🟢 [$TAG] 团购商家账号事件清理已挂载")
    }

    // ==================== 内部 ====================

    /** 优先从 KEY_SESSIONS 还原；旧版本四个 KV 自动迁移为单根会话；都没有则空态。 */
    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        // An empty default means the key is absent, and the method skips straight to migration.
        val sessionsJson = SettingsManager.get(KEY_SESSIONS, "")
        if (sessionsJson.isNotBlank()) {
            try {
                // Entries with a blank token are dropped while loading.
                cachedSessions = json.decodeFromString(ListSerializer(GroupBuyMerchantSessionEntry.serializer()), sessionsJson)
                    .filter { it.token.isNotBlank() }.toMutableList()
            } catch (t: Throwable) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 解析本地商家会话失败，回退到旧单 token: ${t.message}")
                }
                cachedSessions = mutableListOf()
            }
        }
        // Migration also runs when the JSON decoded fine but every entry had a blank token.
        if (cachedSessions.isEmpty()) {
            migrateLegacyToken()
        }
        cachedActiveId = SettingsManager.get(KEY_ACTIVE, "")
        // A stored active id that no longer matches a session falls back to the first session, or
        // to "" when there are none.
        if (cachedSessions.none { it.id == cachedActiveId }) {
            cachedActiveId = cachedSessions.firstOrNull()?.id ?: ""
        }
        // Brings the mirror keys in line with the active session that was just resolved.
        syncLegacyMirror()
    }

    /** 把旧版 KV（token+name+role）迁移成"根会话"，仅在 sessions 为空时执行。 */
    private fun migrateLegacyToken() {
        val token = SettingsManager.get(KEY_TOKEN, "")
        if (token.isEmpty()) return
        // If no expiry was stored, it defaults to 0L.
        val expireAt = SettingsManager.get(KEY_EXPIRE_AT, 0L)
        val name = SettingsManager.get(KEY_NAME, "")
        val role = SettingsManager.get(KEY_ROLE, "")
        val entry = GroupBuyMerchantSessionEntry(
            id = ROOT_SESSION_ID, label = name, merchantName = name,
            role = role, token = token, expireAt = expireAt
        )
        cachedSessions = mutableListOf(entry)
        cachedActiveId = entry.id
        if (AppConfig.App.debug) println("🟢 [$TAG] 已把旧版单 token 迁移为多会话根会话")
        // Writes the list form, so the next process reads the sessions key instead of migrating
        // again.
        persist()
    }

    /** 把 cachedSessions + cachedActiveId 写回 KV；并按当前 active 会话同步旧 4 个 KV。 */
    private fun persist() {
        // The whole list is written every time, never a single entry.
        SettingsManager.put(KEY_SESSIONS, json.encodeToString(ListSerializer(GroupBuyMerchantSessionEntry.serializer()), cachedSessions))
        // A blank active id removes the key instead of storing an empty string.
        if (cachedActiveId.isBlank()) SettingsManager.remove(KEY_ACTIVE)
        else SettingsManager.put(KEY_ACTIVE, cachedActiveId)
        syncLegacyMirror()
    }

    /** 把当前 active 会话的 token/expireAt/merchantName/role 镜像到旧 4 个 KV，无会话则清空。 */
    private fun syncLegacyMirror() {
        // Matches the exact active id only. Unlike activeSession, there is no fallback to the
        // first session, so an unmatched id clears the mirror keys.
        val active = cachedSessions.find { it.id == cachedActiveId }
        if (active == null) {
            SettingsManager.remove(KEY_TOKEN)
            SettingsManager.remove(KEY_EXPIRE_AT)
            SettingsManager.remove(KEY_NAME)
            SettingsManager.remove(KEY_ROLE)
            return
        }
        SettingsManager.put(KEY_TOKEN, active.token)
        SettingsManager.put(KEY_EXPIRE_AT, active.expireAt)
        SettingsManager.put(KEY_NAME, active.merchantName)
        SettingsManager.put(KEY_ROLE, active.role)
    }
}
