/*
 * Wraps the app's public /app/config endpoints and turns the cached system settings into VIP-gated
 * feature decisions. System settings are read synchronously from SettingsManager when the object
 * is first initialised and held in a StateFlow. They are replaced only when fetchSystemSettings
 * receives a non-null payload, which also persists the JSON and copies customer-service fields
 * into AppConfig.CustomerService. The VIP helpers combine that cached snapshot with the user
 * cached by MineApi, so before any fetch they answer from stored or default SystemSettings. Most
 * fetch methods turn a JSON-null payload or an exception into null, an empty list or a default
 * model instead of throwing.
 */
package com.telravo.app.api

import com.telravo.app.AppPlatform
import com.telravo.app.api.model.AnnouncementItem
import com.telravo.app.api.model.AppVersion
import com.telravo.app.api.model.CoinExchangeRate
import com.telravo.app.api.model.CustomerServiceSettings
import com.telravo.app.api.model.FaqItem
import com.telravo.app.api.model.LocalUser
import com.telravo.app.api.model.NotificationAccountInfo
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.SystemSettings
import com.telravo.app.api.model.WithdrawConfig
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.getPlatform
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray

/**
 * APP 端公开接口 API 封装
 *
 * 包含：常见问题、公告、APP版本、系统配置、兑换汇率、支付通道、提现配置、系统通知账号
 */
object AppConfigApi {

    /**
     * Used only for the local settings cache; ignoreUnknownKeys and coerceInputValues let a cache
     * written by a SystemSettings with different fields still decode. Network responses are
     * decoded with response.jsonParser instead. Because this is declared above
     * _cachedSettingsFlow, it is initialised before the flow's initial value is decoded.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Every endpoint URL is built from this prefix, e.g. "$PREFIX/faqs" becomes
     * "/app/config/faqs".
     */
    private const val PREFIX = "/app/config"
    private const val KEY_SYSTEM_SETTINGS = "system_settings_cache"

    /**
     * Despite its name it only prints to stdout, and only when AppConfig.App.debug is true.
     */
    private fun showToast(msg: String) {
        if (AppConfig.App.debug) println("🟢 [AppConfigApi] $msg")
    }

    // ==================== VIP判定辅助 ====================

    /** 获取当前用户对象（从 MineApi 缓存获取） */
    private val currentLocalUser: LocalUser?
        get() = MineApi.getCachedLocalUser()

    /**
     * 判断当前用户是否为VIP
     * 未登录返回 false
     */
    fun isCurrentUserVip(): Boolean {
        // No cached user counts as not VIP; a user flagged isVip whose vipExpired is true is also
        // treated as non-VIP.
        val user = currentLocalUser ?: return false
        return user.isVip && !user.vipExpired
    }

    /**
     * 余额功能是否开放
     *
     *  - iOS:     由 balanceSwitch 控制
     *  - 其他平台: 忽略 balanceSwitch，始终开放
     */
    fun isBalanceFeatureEnabled(): Boolean {
        // Checked in this order, so a true balanceSwitch enables the feature on any platform; with
        // the switch off only iOS returns false.
        if (cachedSystemSettings.balanceSwitch) return true
        if (getPlatform().platform != AppPlatform.IOS) return true
        return false
    }

    /** VIP控制开关是否开启 */
    private val isVipLimitEnabled: Boolean
        get() = cachedSystemSettings.vipLimitEnabled

    /**
     * 检查语音通话权限
     * @return VipCallCheckResult 包含是否允许和原因
     */
    fun checkVoiceCallPermission(): VipCallCheckResult {
        // When the global VIP limit is off, every call is allowed without reading the
        // voice-specific flags.
        if (!isVipLimitEnabled) return VipCallCheckResult(true)
        val settings = cachedSystemSettings
        if (!settings.vipVoiceCallEnabled) {
            return VipCallCheckResult(false, "语音通话功能已关闭")
        }
        // Example: limit on, vipVoiceCallEnabled true, nonVipVoiceCallDisabled true and a non-VIP
        // user gives allowed=false with the VIP-only reason; the same settings with a VIP user
        // fall through to allowed=true.
        if (settings.nonVipVoiceCallDisabled && !isCurrentUserVip()) {
            return VipCallCheckResult(false, "仅VIP会员可使用语音通话功能")
        }
        return VipCallCheckResult(true)
    }

    /**
     * 检查视频通话权限
     */
    fun checkVideoCallPermission(): VipCallCheckResult {
        // Unlike the voice check there is no master video switch here; only
        // nonVipVideoCallDisabled combined with a non-VIP user blocks the call.
        if (!isVipLimitEnabled) return VipCallCheckResult(true)
        val settings = cachedSystemSettings
        if (settings.nonVipVideoCallDisabled && !isCurrentUserVip()) {
            return VipCallCheckResult(false, "仅VIP会员可使用视频通话功能")
        }
        return VipCallCheckResult(true)
    }

    /**
     * 判断是否应显示已读回执
     * @param peerIsVip 对端用户是否为VIP
     */
    fun canShowReadReceipt(peerIsVip: Boolean): Boolean {
        // Example with the limit on and receipts enabled: a non-VIP user chatting with a VIP peer
        // gets false, while the same user chatting with a non-VIP peer gets true.
        if (!isVipLimitEnabled) return true // 开关关闭=不限制，显示
        val settings = cachedSystemSettings
        if (!settings.vipReadReceiptEnabled) return false // VIP专享已关闭=不显示
        if (isCurrentUserVip()) return true       // 当前用户是VIP=显示
        if (!peerIsVip) return true               // 对端不是VIP=显示
        return false                               // 当前非VIP+对端是VIP=不显示
    }

    /**
     * 获取非VIP用户视频最大秒数（已根据VIP开关处理）
     * @return 返回具体秒数值，0表示不限制
     */
    fun getNonVipVideoMaxSeconds(): Int {
        // The configured normalUserVideoMaxSeconds is returned as-is, so if the server sends 0 a
        // non-VIP user is also unlimited by this function's own convention.
        if (!isVipLimitEnabled) return 0 // 开关关闭=不限制
        if (isCurrentUserVip()) return 0 // VIP用户=不限制
        return cachedSystemSettings.normalUserVideoMaxSeconds
    }

    /**
     * 获取当前用户最大群组数量（已根据VIP开关处理）
     * @return 返回具体数量值
     */
    fun getMaxGroupCount(): Int {
        // Returns 0 when the limit is off; otherwise a VIP gets the configured vipMaxGroupCount
        // and a non-VIP gets the fixed value 3 regardless of settings.
        if (!isVipLimitEnabled) return 0 // 开关关闭=不限制
        val settings = cachedSystemSettings
        return if (isCurrentUserVip()) settings.vipMaxGroupCount else 3
    }

    /**
     * VIP限制检查结果
     */
    data class VipCallCheckResult(val allowed: Boolean, val reason: String = "")

    // ==================== 常见问题 ====================

    /**
     * 获取常见问题列表
     */
    suspend fun getFaqs(showError: Boolean = false): List<FaqItem> {
        /**
         * The request sits outside the try below, so an exception thrown by ToolsRequest.get
         * reaches the caller instead of becoming an empty list.
         */
        val response = ToolsRequest.get(
            url = "$PREFIX/faqs",
            showError = showError
        )
        /**
         * The list is taken from "data" if that key holds an array, else from "rows"; any other
         * shape returns an empty list directly from inside the when.
         */
        val jsonDataArray = when {
            response.jsonObj.containsKey("data") && response.jsonObj["data"] is JsonArray -> response.jsonObj["data"]!!.jsonArray
            response.jsonObj.containsKey("rows") && response.jsonObj["rows"] is JsonArray -> response.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        /**
         * A single element that fails to decode discards the whole list, not just that item.
         */
        return try {
            jsonDataArray.map { response.jsonParser.decodeFromJsonElement<FaqItem>(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ==================== 公告列表 ====================

    /**
     * 获取公告列表
     */
    suspend fun getAnnouncements(showError: Boolean = false): List<AnnouncementItem> {
        val response = ToolsRequest.get(
            url = "$PREFIX/announcements",
            showError = showError
        )
        // Same data/rows fallback and all-or-nothing decoding as getFaqs, and likewise the request
        // itself is not covered by the try.
        val jsonDataArray = when {
            response.jsonObj.containsKey("data") && response.jsonObj["data"] is JsonArray -> response.jsonObj["data"]!!.jsonArray
            response.jsonObj.containsKey("rows") && response.jsonObj["rows"] is JsonArray -> response.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        return try {
            jsonDataArray.map { response.jsonParser.decodeFromJsonElement<AnnouncementItem>(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ==================== APP 版本检测 ====================

    /**
     * 获取版本更新信息
     */
    suspend fun getVersion(showError: Boolean = false): AppVersion? {
        showToast("▶ 开始请求版本更新接口: $PREFIX/version")
        return try {
            val response = ToolsRequest.get(
                url = "$PREFIX/version",
                showError = showError
            )
            val data = response.dataElement()
            val parsed = when {
                // A JSON-null data element means no version information and yields null without
                // attempting to decode.
                data is JsonNull -> null
                else -> response.jsonParser.decodeFromJsonElement<AppVersion>(data)
            }
            showToast("◀ 版本接口返回: code=${response.code}, version=${parsed?.version ?: "null"}")
            parsed
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AppConfigApi] 版本接口异常: ${e.message}")
            null
        }
    }

    // ==================== 系统基础配置 ====================

    /** 内存级系统设置缓存 */
    private val _cachedSettingsFlow = MutableStateFlow(getCachedSystemSettingsSync())
    /**
     * The private MutableStateFlow above is seeded once, at object initialisation, from the
     * persisted cache; collectors of this read-only view see each later value set by
     * cacheSystemSettings.
     */
    val cachedSettingsFlow: StateFlow<com.telravo.app.api.model.SystemSettings> = _cachedSettingsFlow.asStateFlow()

    /**
     * 获取系统基础配置
     * 自动缓存到本地
     */
    suspend fun fetchSystemSettings(showError: Boolean = false): SystemSettings? {
        showToast("▶ 开始请求系统配置: $PREFIX/system_settings")
        return try {
            val response = ToolsRequest.get(
                url = "$PREFIX/system_settings",
                showError = showError
            )
            val data = response.dataElement()
            val parsed = when {
                data is JsonNull -> null
                else -> response.jsonParser.decodeFromJsonElement<SystemSettings>(data)
            }
            // Caching and the customer-service sync happen only for a non-null payload, so a null
            // data element leaves the previous settings in memory and on disk untouched.
            if (parsed != null) {
                cacheSystemSettings(parsed)
                syncCustomerServiceConfig(parsed.customerService)
                showToast("◀ 系统配置拉取成功并已缓存")
            } else {
                if (AppConfig.App.debug) println("🟡 [AppConfigApi] ◀ 系统配置 data 为空")
            }
            parsed
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AppConfigApi] 系统配置接口异常: ${e.message}")
            null
        }
    }

    /**
     * 把后台客服配置（userId/昵称/头像）写入本地 AppConfig.CustomerService，空值不覆盖。
     */
    private fun syncCustomerServiceConfig(cs: CustomerServiceSettings) {
        val cfg = AppConfig.CustomerService
        // Blank server values are skipped, so an empty contactUserId keeps whatever userId
        // AppConfig already holds.
        if (cs.contactUserId.isNotBlank()) {
            if (cs.contactUserId != cfg.userId) {
                showToast("同步客服账号 userID: ${cfg.userId} → ${cs.contactUserId}")
            }
            // Assigned even when unchanged; the comparison above only decides whether the change
            // is logged.
            cfg.userId = cs.contactUserId
        }
        if (cs.nickname.isNotBlank()) cfg.nickname = cs.nickname
        if (cs.avatar.isNotBlank()) cfg.faceURL = cs.avatar
    }

    /**
     * 获取内存中缓存的系统设置（同步）
     */
    val cachedSystemSettings: SystemSettings
        /**
         * Reads the current StateFlow value; the JvmName presumably keeps the getter's JVM
         * signature from clashing with getCachedSystemSettings() below.
         */
        @JvmName("cachedSystemSettingsProperty") get() = _cachedSettingsFlow.value

    /** 函数形式的 [cachedSystemSettings] */
    fun getCachedSystemSettings(): SystemSettings = cachedSystemSettings

    /** 拉取系统配置；与 [fetchSystemSettings] 相同 */
    suspend fun getSystemSettings(showError: Boolean = false): SystemSettings? = fetchSystemSettings(showError)

    private fun getCachedSystemSettingsSync(): SystemSettings {
        return try {
            // An empty stored string means nothing was cached yet, and any decode failure falls
            // back to a default SystemSettings, so the initial flow value is never null.
            val cached = SettingsManager.get(KEY_SYSTEM_SETTINGS, "")
            if (cached.isEmpty()) SystemSettings()
            else json.decodeFromString<SystemSettings>(cached)
        } catch (e: Exception) {
            SystemSettings()
        }
    }

    /**
     * The JSON is written to SettingsManager before the flow is updated; if encoding or storage
     * throws, the in-memory value keeps its old contents as well.
     */
    private fun cacheSystemSettings(settings: SystemSettings) {
        try {
            val jsonStr = json.encodeToString(settings)
            SettingsManager.put(KEY_SYSTEM_SETTINGS, jsonStr)
            _cachedSettingsFlow.value = settings
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AppConfigApi] 缓存系统配置失败: ${e.message}")
        }
    }

    // ==================== 金豆兑换汇率 ====================

    /**
     * 获取金豆兑换汇率
     */
    suspend fun getCoinExchangeRate(showError: Boolean = false): CoinExchangeRate {
        showToast("▶ 开始请求兑换汇率: $PREFIX/coin_exchange_rate")
        return try {
            val response = ToolsRequest.get(
                url = "$PREFIX/coin_exchange_rate",
                showError = showError
            )
            val data = response.dataElement()
            // As in the other single-object endpoints, a JSON-null payload or any exception yields
            // a default CoinExchangeRate, so callers always get a non-null model.
            val parsed = when {
                data is JsonNull -> CoinExchangeRate()
                else -> response.jsonParser.decodeFromJsonElement<CoinExchangeRate>(data)
                    ?: CoinExchangeRate()
            }
            showToast("◀ 兑换汇率: rate=${parsed.exchangeRate}, desc=${parsed.description}")
            parsed
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AppConfigApi] 兑换汇率接口异常: ${e.message}")
            CoinExchangeRate()
        }
    }

    // ==================== 支付通道配置 ====================

    suspend fun getPaymentChannels(showError: Boolean = false): PaymentChannelsConfig {
        showToast("▶ 开始请求支付通道配置: $PREFIX/payment_channels")
        return try {
            val response = ToolsRequest.get(
                url = "$PREFIX/payment_channels",
                showError = showError
            )
            val data = response.dataElement()
            val parsed = when {
                // Both a null payload and a failure return PaymentChannelsConfig(), so the enabled
                // flags then come from that class's defaults.
                data is JsonNull -> PaymentChannelsConfig()
                else -> response.jsonParser.decodeFromJsonElement<PaymentChannelsConfig>(data)
                    ?: PaymentChannelsConfig()
            }
            showToast("◀ 支付通道: wechat=${parsed.wechatPayEnabled}, alipay=${parsed.alipayPayEnabled}, douyin=${parsed.douyinPayEnabled}")
            parsed
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AppConfigApi] 支付通道接口异常: ${e.message}")
            PaymentChannelsConfig()
        }
    }

    // ==================== 提现配置 ====================

    /**
     * 获取提现配置（手续费率、单笔服务费等）
     * 接口：GET /app/config/withdraw
     */
    suspend fun getWithdrawConfig(showError: Boolean = false): WithdrawConfig {
        showToast("▶ 开始请求提现配置: $PREFIX/withdraw")
        return try {
            val response = ToolsRequest.get(
                url = "$PREFIX/withdraw",
                showError = showError
            )
            val data = response.dataElement()
            val parsed = when {
                // Failure and empty data both fall back to WithdrawConfig(), whose default feeRate
                // and serviceFee are what callers see.
                data is JsonNull -> WithdrawConfig()
                else -> response.jsonParser.decodeFromJsonElement<WithdrawConfig>(data)
                    ?: WithdrawConfig()
            }
            // The log appends % to feeRate and 元 to serviceFee, which presumes feeRate is a
            // percentage and serviceFee is an amount in yuan.
            showToast("◀ 提现配置: feeRate=${parsed.feeRate}%, serviceFee=${parsed.serviceFee}元")
            parsed
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AppConfigApi] 提现配置接口异常: ${e.message}")
            WithdrawConfig()
        }
    }

    // ==================== 系统通知账号列表 ====================

    /**
     * 获取系统通知账号列表
     * 接口：GET /app/config/notification_accounts
     * 返回值：List<NotificationAccountInfo> 系统号列表，失败返回空列表
     */
    suspend fun getNotificationAccounts(showError: Boolean = false): List<NotificationAccountInfo> {
        showToast("▶ 开始请求系统号列表: $PREFIX/notification_accounts")
        return try {
            val response = ToolsRequest.get(
                url = "$PREFIX/notification_accounts",
                showError = showError
            )
            // 数据在 data 或 rows 数组中
            val arr: kotlinx.serialization.json.JsonArray? =
                if (response.jsonObj.containsKey("data") && response.jsonObj["data"] is kotlinx.serialization.json.JsonArray)
                    // Same data-then-rows lookup as getFaqs, but here the request is inside the
                    // outer try, so network errors also end in an empty list.
                    response.jsonObj["data"]!!.jsonArray
                else if (response.jsonObj.containsKey("rows") && response.jsonObj["rows"] is kotlinx.serialization.json.JsonArray)
                    response.jsonObj["rows"]!!.jsonArray
                else null
            // A missing array and a failed decode of any single element both yield an empty list,
            // and the success log below prints a count of 0 in either case.
            val parsed = if (arr == null) emptyList() else try {
                arr.map { response.jsonParser.decodeFromJsonElement<NotificationAccountInfo>(it) }
            } catch (e: Exception) { emptyList() }
            showToast("◀ 系统号列表请求成功，共 ${parsed.size} 个系统号")
            parsed
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AppConfigApi] 系统号列表接口异常: ${e.message}")
            emptyList()
        }
    }

    // ==================== 系统通知账号信息 ====================

    /**
     * 获取系统通知账号详情（单个 userID 查询）
     * 接口：GET /app/config/notification_account?user_id=xxx
     * 参数：
     *   - user_id : 系统号 userID
     * 返回值：NotificationAccountInfo? 账号详情，userId 为空或失败返回 null
     */
    suspend fun getNotificationAccount(userId: String, showError: Boolean = false): NotificationAccountInfo? {
        // A blank userId returns null before any request is made.
        if (userId.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [AppConfigApi] getNotificationAccount 忽略：userId 为空")
            return null
        }
        showToast("▶ 开始请求系统号详情: $PREFIX/notification_account?user_id=$userId")
        return try {
            // user_id is passed through the param map instead of being built into the URL string
            // by hand.
            val params = mapOf("user_id" to userId)
            val response = ToolsRequest.get(
                url = "$PREFIX/notification_account",
                param = params,
                showError = showError
            )
            val data = response.dataElement()
            val parsed = when {
                // A JSON-null data element yields null, as does an exception; the log line below
                // uses safe calls because parsed may be null.
                data is JsonNull -> null
                else -> response.jsonParser.decodeFromJsonElement<NotificationAccountInfo>(data)
            }
            showToast("◀ 系统号详情请求成功: userID=${parsed?.userID}, nickname=${parsed?.nickname}, level=${parsed?.appMangerLevel}")
            parsed
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AppConfigApi] 系统号详情接口异常: ${e.message}")
            null
        }
    }
}
