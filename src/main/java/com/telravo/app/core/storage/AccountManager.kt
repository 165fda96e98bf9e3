/*
 * Keeps every logged-in account in an in-memory cache keyed by accountId and mirrors it into
 * SettingsManager.settings under per-account keys, plus a stored list of ids and a current-account
 * pointer. init must run first to load the cache and pointer. saveAccount writes a record and then
 * hands off to switchToAccount, which moves the pointer and rewrites the legacy keys auth_token,
 * auth_shop_token, user_id and is_logged_in. Each operation that touches the current account
 * refreshes loggedInFlow and, when the pointer changes or is cleared, calls the registered
 * listeners. mergeAccountsByServerUserId folds accounts that share a server userId into one.
 */
package com.telravo.app.core.storage

import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 多账号管理器
 *
 * 设计原则：
 *   1. 每个账号独立存储 token、IM token、用户信息
 *   2. 切换账号 = 切换「当前账号指针」，不动其他账号数据
 *   3. 所有数据按 accountId 分区存储，天然隔离
 */
object AccountManager {

    // =====================================================================
    // 数据结构
    // =====================================================================

    @Serializable
    data class AccountInfo(
        val accountId: String,
        val token: String,
        val shopToken: String = "",
        val imToken: String = "",
        val loginType: String,
        val phone: String = "",
        val displayName: String = "",
        val userIdentifier: String = "",
        val serverUserId: String = "",  // 服务端 userId，用于合并同一用户的多个账号
        val createdAt: Long = 0L
    )

    // =====================================================================
    // 持久化 Key（所有 key 都带 accountId，天然隔离）
    // =====================================================================

    private object Keys {
        /**
         * init reads this pointer back, and switchToAccount rewrites it each time it succeeds.
         */
        const val CURRENT_ACCOUNT = "auth_current_account"  // 当前账号 ID
        /**
         * The stored list holds ids only; each account's full record sits under its own info key,
         * and init needs both to rebuild the cache.
         */
        const val ACCOUNT_LIST = "auth_accounts"             // 已登录过的账号列表 (JSON Array<String>)

        /**
         * Each per-account key embeds the id, so removing one account deletes exactly these three
         * keys and leaves other accounts alone.
         */
        fun token(accountId: String) = "account_${accountId}_token"
        fun imToken(accountId: String) = "account_${accountId}_im_token"
        fun accountInfo(accountId: String) = "account_${accountId}_info_json"
    }

    // =====================================================================
    // 状态
    // =====================================================================

    var currentAccountId: String? = null
        /**
         * Only init, switchToAccount, removeAccount and clearAll assign this.
         */
        private set
    /**
     * Can be null while currentAccountId is not, when init finds a stored pointer whose record is
     * missing or unreadable; isLoggedIn then reports false.
     */
    var currentAccount: AccountInfo? = null
        private set
    /**
     * ignoreUnknownKeys lets records with extra fields still decode, and coerceInputValues
     * replaces invalid values such as null for a non-null field with the field's default.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    /**
     * This cache holds the known accounts; getAllAccounts and saveAccountList both read it, and a
     * mutableMapOf keeps insertion order, so the stored list follows the order in which accounts
     * were first added.
     */
    private val accountCache = mutableMapOf<String, AccountInfo>()

    // ✅ 响应式登录态（登录/退出时自动更新）
    private val _loggedInFlow = MutableStateFlow(false)
    /**
     * StateFlow skips values equal to the current one, so collectors only see real transitions
     * between logged in and logged out.
     */
    val loggedInFlow: StateFlow<Boolean> = _loggedInFlow.asStateFlow()

    /**
     * Derives the value from isLoggedIn(), so a current account with an empty token counts as
     * logged out.
     */
    private fun refreshLoggedInState() {
        _loggedInFlow.value = isLoggedIn()
    }

    // ✅ 账号切换通知
    private val accountChangeListeners = mutableListOf<() -> Unit>()

    /** 注册账号切换监听（切换/退出后回调） */
    fun addAccountChangeListener(listener: () -> Unit) {
        // Listeners are kept for the object's lifetime, and one added twice is called twice.
        accountChangeListeners.add(listener)
    }

    private fun notifyAccountChanged() {
        // runCatching isolates each listener, so a throwing listener does not stop the ones after
        // it; the failure is printed only in debug builds.
        accountChangeListeners.forEach { runCatching { it.invoke() }.onFailure {
            if (AppConfig.App.debug) println("🟡 [AccountManager] 账号切变回调异常: ${it.message}")
        }}
    }

    // =====================================================================
    // 初始化
    // =====================================================================

    /**
     * 初始化 AccountManager（从持久化存储恢复状态）
     */
    fun init() {
        val s = SettingsManager.settings

        // 读取当前账号 ID
        currentAccountId = s.getString(Keys.CURRENT_ACCOUNT, "").takeIf { it.isNotEmpty() }

        // 恢复账号列表缓存
        val listJson = s.getString(Keys.ACCOUNT_LIST, "[]")
        // A malformed list falls back to empty, which leaves the cache empty even though
        // per-account keys remain in settings.
        val accountIds = try {
            json.decodeFromString<List<String>>(listJson)
        } catch (_: Exception) { emptyList() }

        // Clearing first means a repeated init cannot keep entries that are no longer in storage.
        accountCache.clear()

        // 预加载所有账号到缓存
        accountIds.forEach { accId ->
            val infoJson = s.getString(Keys.accountInfo(accId), "")
            // Ids with a missing or undecodable record are skipped silently; they never enter the
            // cache, so the next saveAccountList drops them from the stored list.
            if (infoJson.isNotEmpty()) {
                try {
                    accountCache[accId] = json.decodeFromString<AccountInfo>(infoJson)
                } catch (_: Exception) { /* ignore */ }
            }
        }

        // Moves the counter past the largest stored createdAt, e.g. a stored max of 1000000000005
        // sets the counter to 1000000000006; a counter already larger stays as it is.
        accountCache.values.maxOfOrNull { it.createdAt }?.let { if (it >= timeCounter) timeCounter = it + 1 }

        // 恢复当前账号信息
        currentAccountId?.let { accId ->
            currentAccount = accountCache[accId]
        }

        // ★ 同步到旧 key（auth_token / auth_shop_token）
        currentAccount?.let { acc ->
            if (acc.token.isNotEmpty()) s.putString("auth_token", acc.token)
            // Empty tokens do not overwrite the legacy keys here, while switchToAccount writes
            // them unconditionally.
            if (acc.shopToken.isNotEmpty()) s.putString("auth_shop_token", acc.shopToken)
        }

        // 🔥 合并服务端 userId 相同的账号
        mergeAccountsByServerUserId()

        // Runs after the merge, because merging can change the current account.
        refreshLoggedInState()  // ✅ 更新响应式登录态

        // Reports the cache size after merging, so merged duplicates are not counted.
        if (AppConfig.App.debug) {
            println("🔵 [AccountManager] 初始化完成，共 ${accountCache.size} 个账号，当前: ${currentAccountId ?: "无"}")
        }
    }

    // =====================================================================
    // 核心操作一：保存账号信息
    // =====================================================================

    /**
     * 保存账号信息并设为当前账号
     *
     * @param accountId 账号唯一标识
     * @param token 主 API token
     * @param shopToken 商城 token（可空）
     * @param imToken IM token（可空）
     * @param loginType 登录方式 (PASSWORD/SMS_CODE/WECHAT/DOUYIN/APPLE)
     * @param phone 手机号（可空）
     * @param userIdentifier 第三方 userIdentifier（可空）
     */
    fun saveAccount(
        accountId: String,
        token: String,
        shopToken: String = "",
        imToken: String = "",
        loginType: LoginType,
        phone: String = "",
        userIdentifier: String = ""
    ) {
        // Rebuilds the record and then delegates the current-account switch, flow refresh and
        // notification to switchToAccount.
        val s = SettingsManager.settings
        // Decides whether the stored id list must be rewritten and which tag the log line gets.
        val existed = accountCache.containsKey(accountId)

        // 构建账号信息（保留已有的 shopToken/imToken/createdAt）
        val existing = accountCache[accountId]
        // Empty arguments keep the stored values, while token and loginType are always replaced;
        // displayName is the phone, else the stored phone, else the id, so a first save of
        // "phone_1" with no phone shows "phone_1". serverUserId is not carried over and starts
        // empty until cacheServerUserId runs.
        val info = AccountInfo(
            accountId = accountId,
            token = token,
            shopToken = shopToken.ifEmpty { existing?.shopToken ?: "" },
            imToken = imToken.ifEmpty { existing?.imToken ?: "" },
            loginType = loginType.name,
            phone = phone.ifEmpty { existing?.phone ?: "" },
            displayName = phone.ifEmpty { existing?.phone ?: "" }.ifEmpty { accountId },
            userIdentifier = userIdentifier.ifEmpty { existing?.userIdentifier ?: "" },
            createdAt = existing?.createdAt ?: currentTimeMillis()
        )

        // 保存到持久化存储（按 accountId 隔离）
        s.putString(Keys.token(accountId), token)
        // An empty imToken leaves the stored IM token key untouched, although the record below
        // still holds the value kept from the existing entry.
        if (imToken.isNotEmpty()) s.putString(Keys.imToken(accountId), imToken)
        // This record is what init decodes later; the token key is written separately alongside
        // it.
        s.putString(Keys.accountInfo(accountId), json.encodeToString(info))

        // 更新内存缓存
        accountCache[accountId] = info

        // 更新账号列表
        if (!existed) saveAccountList()

        // 设为当前账号
        switchToAccount(accountId)

        // The tag reflects whether the id was already cached before this save.
        log("账号已保存: $accountId (${loginType.name})${if(existed) " [更新]" else " [新]"}")
    }

    // =====================================================================
    // 核心操作二：切换账号（不清除其他账号数据！）
    // =====================================================================

    /**
     * 切换到指定账号（只更新「当前账号指针」，不动其他账号数据）
     *
     * @param accountId 要切换到的目标账号 ID（必须是之前 saveAccount 过的）
     */
    fun switchToAccount(accountId: String) {
        // An unknown id is a no-op apart from a debug message: no keys are written, the flow is
        // not refreshed and no listener runs.
        val account = accountCache[accountId]
        if (account == null) {
            if (AppConfig.App.debug) println("🟡 [AccountManager] 账号不存在: $accountId")
            return
        }

        // ★ 只修改当前用户指针并同步到旧 key，不删除其他账号任何数据
        val isAccountChanged = currentAccountId != accountId  // 账号是否真的变了

        // The legacy keys are written even when the account is already current, so a re-save
        // refreshes auth_token with the new token.
        val s = SettingsManager.settings
        s.putString("auth_token", account.token)
        s.putString("auth_shop_token", account.shopToken)
        s.putString("user_id", accountId)
        s.putBoolean("is_logged_in", true)

        // The pointer changes only after the legacy keys are written, so listeners called below
        // see both the new pointer and the new keys.
        currentAccountId = accountId
        currentAccount = account

        // ★ 持久化 currentAccountId，供下次 init() 恢复
        s.putString(Keys.CURRENT_ACCOUNT, accountId)

        // Refreshed on every successful switch, since the new account's token may be empty.
        refreshLoggedInState()  // ✅ 更新响应式登录态

        log("切换到账号: $accountId")

        // ✅ 仅在账号真正变化时通知
        if (isAccountChanged) {
            // Re-saving the current account updates its tokens without notifying listeners.
            notifyAccountChanged()
        }
    }

    // =====================================================================
    // 核心操作三：移除账号（彻底删除该账号的所有数据）
    // =====================================================================

    /**
     * 移除指定账号（彻底删除该账号的所有数据）
     */
    fun removeAccount(accountId: String) {
        // Also works for unknown ids: the removals do nothing and the list is still rewritten from
        // the cache.
        val s = SettingsManager.settings

        // 删除该账号的所有持久化数据（按 accountId 隔离，不会影响其他账号）
        s.remove(Keys.token(accountId))
        s.remove(Keys.imToken(accountId))
        s.remove(Keys.accountInfo(accountId))

        // 从缓存和列表中移除
        accountCache.remove(accountId)
        // The list is rebuilt from the cache after removal, so it never keeps the removed id.
        saveAccountList()

        // 如果删的是当前账号，清空当前指针
        val wasCurrent = currentAccountId == accountId
        // Removing a non-current account leaves the pointer and the legacy keys as they are.
        if (wasCurrent) {
            currentAccountId = null
            currentAccount = null
            s.remove(Keys.CURRENT_ACCOUNT)
            SettingsManager.remove("auth_token")
            SettingsManager.remove("auth_shop_token")
            SettingsManager.remove("user_id")
            SettingsManager.put("is_logged_in", false)
        }

        // Refreshed in both branches; the value only changes when the current account was removed.
        refreshLoggedInState()  // ✅ 更新响应式登录态

        log("账号已移除: $accountId")

        // ✅ 如果移除的是当前账号，通知监听者
        if (wasCurrent) {
            notifyAccountChanged()
        }
    }

    // =====================================================================
    // 核心操作四：清除所有账号
    // =====================================================================

    /**
     * 清除所有账号数据
     *
     * 注意：这会删除所有已保存的账号！请谨慎使用。
     */
    fun clearAll() {
        // Removes the keys of cached accounts only; ids in storage that never decoded into the
        // cache keep their keys.
        val s = SettingsManager.settings

        // 清空当前账号指针
        currentAccountId = null
        currentAccount = null

        accountCache.keys.forEach { accId ->
            s.remove(Keys.token(accId))
            s.remove(Keys.imToken(accId))
            s.remove(Keys.accountInfo(accId))
        }
        // The cache is cleared only after its keys have been iterated for removal.
        accountCache.clear()
        s.remove(Keys.CURRENT_ACCOUNT)
        // Per-account token and info keys of cached accounts are removed above, along with the
        // list.
        s.remove(Keys.ACCOUNT_LIST)

        // 清空旧 key
        SettingsManager.remove("auth_token")
        SettingsManager.remove("auth_shop_token")
        SettingsManager.remove("user_id")
        SettingsManager.put("is_logged_in", false)

        refreshLoggedInState()  // ✅ 更新响应式登录态

        // Listeners run even when no account was current before the call.
        notifyAccountChanged()  // ✅ 通知退出完成
    }
    // =====================================================================

    /** 获取当前账号的 API Token */
    fun getCurrentToken(): String = currentAccount?.token ?: ""

    /** 获取当前账号的 IM Token */
    fun getCurrentImToken(): String = currentAccount?.imToken ?: ""

    /** 是否已登录（有有效账号） */
    fun isLoggedIn(): Boolean = currentAccount?.token?.isNotEmpty() == true

    /** 获取所有已保存的账号列表 */
    fun getAllAccounts(): List<AccountInfo> = accountCache.values.toList()

    /** 获取指定账号信息 */
    fun getAccount(accountId: String): AccountInfo? = accountCache[accountId]

    /** 获取当前账号的手机号 */
    fun getCurrentPhone(): String = currentAccount?.phone ?: ""

    /**
     * 缓存服务端 userId 到当前账号
     * 用于账号合并时跨 accountId 对比身份
     */
    fun cacheServerUserId(userId: String) {
        // Needs both a pointer and a loaded record; an empty userId is ignored, so this never
        // clears an existing serverUserId.
        val acId = currentAccountId ?: return
        val acc = currentAccount ?: return
        if (userId.isEmpty()) return

        val updated = acc.copy(serverUserId = userId)
        accountCache[acId] = updated
        currentAccount = updated

        val s = SettingsManager.settings
        // Only the record is rewritten; merging accounts that now share this userId waits for the
        // next init.
        s.putString(Keys.accountInfo(acId), json.encodeToString(updated))

        log("服务端 userId 已缓存: $userId")
    }

    /**
     * 按服务端 userId 保存一次登录返回的数据（业务 token + IM token），并设为当前账号。
     */
    fun saveLoginData(
        serverUserId: String,
        imToken: String,
        token: String,
        expire: Long,
        inviteCode: String,
        nickname: String,
        verifyCode: String,
        pwdExpired: Boolean,
    ) {
        // The server userId becomes the accountId, so repeat logins by the same user update one
        // record; loginType is always PASSWORD here.
        saveAccount(accountId = serverUserId, token = token, imToken = imToken, loginType = LoginType.PASSWORD)
        // Runs after saveAccount because that rebuild leaves serverUserId empty.
        cacheServerUserId(serverUserId)
        // The remaining parameters are only written to the debug log and are not stored.
        log("登录数据已保存: $serverUserId nickname=$nickname expire=$expire pwdExpired=$pwdExpired")
    }

    /** 获取当前账号的服务端 userId */
    fun getCurrentServerUserId(): String = currentAccount?.serverUserId ?: ""

    /** 以下为属性 / 函数形式的同义入口（JvmName 避开与 getXxx() 的签名冲突） */
    @get:JvmName("currentServerUserIdValue")
    val currentServerUserId: String get() = getCurrentServerUserId()

    /**
     * A property named currentToken compiles to a getter getCurrentToken(), which would clash with
     * the function of that name; JvmName renames the getter on the JVM, while Kotlin callers keep
     * using the property name.
     */
    @get:JvmName("currentImTokenValue")
    val currentImToken: String get() = getCurrentImToken()

    @get:JvmName("currentTokenValue")
    val currentToken: String get() = getCurrentToken()

    @get:JvmName("currentPhoneValue")
    val currentPhone: String get() = getCurrentPhone()

    /**
     * Here the function itself is renamed on the JVM, because the currentAccountId property
     * already has a getter named getCurrentAccountId().
     */
    @JvmName("currentAccountIdValue")
    fun getCurrentAccountId(): String? = currentAccountId

    @JvmName("currentAccountValue")
    fun getCurrentAccount(): AccountInfo? = currentAccount

    /**
     * 账号合并：按服务端 userId 合并同一用户拆成多个 accountId 的账号
     *
     * 逻辑：
     * 1. 遍历所有 accountId，按 serverUserId 分组
     * 2. 同一组内保留一个主账号（当前登录的优先，否则最新的）
     * 3. 主账号缺 imToken 时取组内最新的非空 imToken
     * 4. 更新当前账号指针
     * 5. 删除冗余数据
     */
    fun mergeAccountsByServerUserId() {
        // 收集有 serverUserId 的账号，按 serverUserId 分组
        val accountsWithId = accountCache.values
            .filter { it.serverUserId.isNotEmpty() }
            .groupBy { it.serverUserId }
            .filter { it.value.size > 1 }  // 只处理有重复的组

        // Groups of one are dropped by the filter above, so with no duplicates nothing is written
        // and the list is not saved.
        if (accountsWithId.isEmpty()) return

        val s = SettingsManager.settings

        // E.g. current A (createdAt 5, no IM token) and B (createdAt 9, IM token "x") share a
        // userId: A stays primary, takes "x" and keeps 5, and B's keys are removed. If neither is
        // current, the newest becomes primary.
        accountsWithId.forEach { (serverUserId, group) ->
            // 1. 选主：优先当前登录的 → 最新的
            val primary = group.find { it.accountId == currentAccountId }
                ?: group.maxByOrNull { it.createdAt }
                ?: return@forEach

            // 2. token 沿用主账号的
            val mergedToken = primary.token
            // Token and shop token always come from the primary, even when they are empty there.
            val mergedShopToken = primary.shopToken
            // Falls back to the IM token of the newest group member that has one, or empty if none
            // does.
            val mergedImToken = primary.imToken.ifEmpty {
                group.filter { it.imToken.isNotEmpty() }.maxByOrNull { it.createdAt }?.imToken ?: ""
            }

            // 3. 保留最早的 createdAt
            val earliestCreatedAt = group.map { it.createdAt }.filter { it > 0 }.minOrNull() ?: primary.createdAt

            // 4. 构建合并后的账号
            val merged = primary.copy(
                token = mergedToken,
                shopToken = mergedShopToken,
                imToken = mergedImToken,
                createdAt = earliestCreatedAt
            )

            // 5. 删除冗余的 accountId（除主账号外）
            group.filter { it.accountId != primary.accountId }.forEach { redundant ->
                s.remove(Keys.token(redundant.accountId))
                // A redundant account loses all three of its keys and its cache entry, exactly as
                // removeAccount would do.
                s.remove(Keys.imToken(redundant.accountId))
                s.remove(Keys.accountInfo(redundant.accountId))
                accountCache.remove(redundant.accountId)
                log("账号归并：${redundant.accountId} → ${primary.accountId}")
            }

            // 6. 保存合并后的主账号
            accountCache[primary.accountId] = merged
            // The token key is written with the primary's token, together with the merged record.
            s.putString(Keys.token(primary.accountId), mergedToken)
            s.putString(Keys.accountInfo(primary.accountId), json.encodeToString(merged))

            // 7. 同步当前账号
            if (currentAccountId == primary.accountId) {
                // Updating the current record and its legacy keys directly does not notify
                // listeners, because the pointer stays the same.
                currentAccount = merged
                s.putString("auth_token", mergedToken)
                s.putString("auth_shop_token", mergedShopToken)
            } else if (currentAccountId in group.map { it.accountId }) {
                // 当前账号刚好是被删除的冗余账号之一 → 切换到主账号
                switchToAccount(primary.accountId)
            }
        }

        // 8. 保存更新后的账号列表
        saveAccountList()
    }

    /** 更新当前账号的 IM Token */
    fun updateImToken(imToken: String) {
        // Unlike saveAccount, an empty imToken is accepted and overwrites both the IM token key
        // and the record.
        val acId = currentAccountId ?: return
        val acc = currentAccount ?: return
        val updated = acc.copy(imToken = imToken)
        accountCache[acId] = updated
        currentAccount = updated

        val s = SettingsManager.settings
        s.putString(Keys.imToken(acId), imToken)
        s.putString(Keys.accountInfo(acId), json.encodeToString(updated))

        log("IM Token 已更新: $acId")
    }

    /**
     * 返回带 currentAccountId 后缀的 key（无当前账号时返回原 key）
     */
    fun scopedKey(baseKey: String): String {
        // E.g. baseKey "cart" with current "phone_1" gives "cart_phone_1"; with no current account
        // it gives "cart". The result changes after a switch, so callers should build the key when
        // they use it.
        val acId = currentAccountId
        return if (!acId.isNullOrEmpty()) "${baseKey}_${acId}" else baseKey
    }

    // =====================================================================
    // 辅助
    // =====================================================================

    /** 生成标准格式手机号 accountId */
    fun phoneAccountId(phone: String) = "phone_$phone"

    /** 生成微信 accountId（随机 uuid） */
    fun wechatAccountId() = "wechat_${generateUuid()}"

    /** 生成抖音 accountId */
    fun douyinAccountId() = "douyin_${generateUuid()}"

    /** 生成苹果 accountId */
    fun appleAccountId(userIdentifier: String) = "apple_$userIdentifier"

    // =====================================================================
    // 内部工具方法
    // =====================================================================

    /** 保存账号 ID 列表到持久化存储 */
    private fun saveAccountList() {
        val s = SettingsManager.settings
        // Takes every key in cache order, so the stored list always matches the cache at the
        // moment of writing.
        val ids = accountCache.keys.toList()
        s.putString(Keys.ACCOUNT_LIST, json.encodeToString(ids))
    }

    private fun log(msg: String) {
        if (AppConfig.App.debug) println("🔵 [AccountManager] $msg")
    }

    /** 递增计数器，用作账号的创建顺序值 */
    private var timeCounter = 1000000000000L
    /**
     * A counter, not a clock: init moves it past the largest stored createdAt, so createdAt
     * values keep increasing across runs.
     */
    private fun currentTimeMillis(): Long = timeCounter++

    private fun generateUuid(): String = arrayOf(
        (1..8).map { "0123456789abcdef".random() }.joinToString(""),
        (1..4).map { "0123456789abcdef".random() }.joinToString(""),
        "4" + (1..3).map { "0123456789abcdef".random() }.joinToString(""),
        "8" + (1..3).map { "0123456789abcdef".random() }.joinToString(""),
        (1..12).map { "0123456789abcdef".random() }.joinToString("")
    ).joinToString("-")

    // ═════════════════════════════════════════════════════════════════════
    // 登录方式枚举
    // ═════════════════════════════════════════════════════════════════════

    enum class LoginType {
        // AccountInfo stores the constant's name as a string, so renaming a constant changes the
        // value written for new logins.
        PASSWORD,   // 密码登录
        SMS_CODE,   // 验证码登录
        WECHAT,     // 微信登录
        DOUYIN,     // 抖音登录
        APPLE       // Apple ID 登录
    }
}
