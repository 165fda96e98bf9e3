/*
 * Wraps the account endpoints under /mine, plus two privacy endpoints under /app/mine, and keeps a
 * copy of the signed-in user's profile as JSON in SettingsManager under a key scoped to the
 * current account. getInfo drives the main flow: it fetches the profile, falls back to the cache
 * when data is null, writes the cache, clears the ProfileCache entry, refreshes the observable
 * bubbleId and posts ProfileUpdated. Most edit calls go through three private helpers. postToast
 * sends a body and then logs a message, postProfileEdit wraps the decoded result in a Result, and
 * editPrivacy builds both the path and the field name from one suffix. The cache readers turn any
 * read or decode error into null or "{}".
 */
package com.telravo.app.api

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telravo.app.api.model.CheckPayPassResponse
import com.telravo.app.api.model.LocalUser
import com.telravo.app.api.model.LoginDevicesResponse
import com.telravo.app.api.model.RealNameAuthInfo
import com.telravo.app.api.model.MineSendCodeResult
import com.telravo.app.api.model.ProfileEditResult
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ApiSigning
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 「我的」模块 API
 */
object MineApi {

    /**
     * Prepended to every endpoint except the follow-list and fans-list privacy calls, which post
     * to full /app/mine paths instead.
     */
    private const val PREFIX = "/mine"
    private const val BASE_KEY_LOCAL_USER = "mine_local_user"
    /** 旧版未作用域化的 key —— 仅用于清除 */
    private const val LEGACY_KEY_LOCAL_USER = "mine_local_user"

    /**
     * ignoreUnknownKeys lets a cached or server JSON with extra fields still decode.
     * coerceInputValues replaces a null for a non-nullable field that has a default with that
     * default.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /** 当前气泡 ID（可观察状态，用于 Compose 自动刷新） */
    var bubbleId: String by mutableStateOf(getCachedLocalUser()?.bubbleId ?: "")
        /**
         * The setter is private, so only getInfo and updateCachedBubbleId change bubbleId. Its
         * first value is read from the account-scoped cache when MineApi is first used, and a
         * missing cache or a null bubbleId gives "".
         */
        private set

    /** 设备活跃心跳 POST /mine/heartbeat（异常忽略） */
    suspend fun heartbeat() {
        // Every exception is swallowed, so a heartbeat failure never reaches the caller.
        try { ToolsRequest.post("$PREFIX/heartbeat", showError = false) } catch (e: Exception) {}
    }

    /** 获取登录设备列表 GET /mine/loginDevices（可能抛异常） */
    suspend fun getLoginDevices(): LoginDevicesResponse {
        val resp = ToolsRequest.get("$PREFIX/loginDevices", showError = false)
        // Decoding runs only when data is not JsonNull, and null data yields an empty
        // LoginDevicesResponse. A decode error still propagates.
        return resp.dataElement()
            .takeUnless { it is JsonNull }?.let { resp.jsonParser.decodeFromJsonElement(LoginDevicesResponse.serializer(), it) }
            ?: LoginDevicesResponse()
    }

    /** 获取当前登录用户信息 GET /mine/getInfo（自动缓存 + 发布 ProfileUpdated） */
    suspend fun getInfo(): LocalUser {
        val resp = ToolsRequest.get("$PREFIX/getInfo", showError = false)
        // Fallback order is server data, then the cached user, then an empty LocalUser. With null
        // data the last cached profile is written back and the event is still posted.
        val user = resp.dataElement()
            .takeUnless { it is JsonNull }?.let { resp.jsonParser.decodeFromJsonElement(LocalUser.serializer(), it) }
            ?: getCachedLocalUser() ?: LocalUser()
        AppLogger.d("MineApi", "[getInfo] VIP: isVip=${user.isVip} vipLevel=${user.vipLevel} vipExpired=${user.vipExpired} vipCurrentExp=${user.vipCurrentExp} vipNextExp=${user.vipNextExp} riskLevel=${user.riskLevel}")
        // An empty userId skips caching the server user ID. The local cache and the bubbleId
        // update below still run.
        if (user.userId.isNotEmpty()) AccountManager.cacheServerUserId(user.userId)
        // The cache is written before ProfileUpdated is posted, so a listener that calls
        // getCachedLocalUser sees the new profile.
        cacheLocalUser(user)
        ProfileCache.removeFriend(user.userId) // 清除 ProfileCache 旧数据
        bubbleId = user.bubbleId ?: ""
        AppEventBus.post(AppEvent.ProfileUpdated)
        return user
    }

    /**
     * 设置密码 POST /mine/setPass {portrait, nickname, password}
     * password 先 md5 后传
     */
    suspend fun setPass(portrait: String, nickname: String, pass: String) {
        // The password is hashed with ApiSigning.md5 before it is sent. The third argument
        // replaces postToast's default "修改成功" message.
        postToast("setPass", arrayOf("portrait" to portrait, "nickname" to nickname, "password" to ApiSigning.md5(pass)), "密码设置成功")
    }

    /** 修改昵称 POST /mine/editNickname （捕获异常，返回 Result） */
    suspend fun editNickname(nickname: String): Result<ProfileEditResult> =
        postProfileEdit("editNickname", mapOf("nickname" to nickname))

    /** 修改头像 POST /mine/editPortrait （捕获异常，返回 Result） */
    suspend fun editPortrait(portrait: String): Result<ProfileEditResult> =
        postProfileEdit("editPortrait", mapOf("portrait" to portrait))

    /**
     * 密码重置 POST /mine/editPass {code, newPwd}
     * newPwd 先 md5 后传
     */
    suspend fun editPass(code: String, newPwd: String) {
        postToast("editPass", arrayOf("code" to code, "newPwd" to ApiSigning.md5(newPwd)))
    }

    /** 完善个人资料 POST /mine/completeProfile
     *  必填：nickname；可选：portrait / gender / birthday（非空白才提交） */
    suspend fun completeProfile(nickname: String, portrait: String = "", gender: String = "", birthday: String = "") {
        // Blank optional fields are left out of the body rather than sent empty. nickname is
        // always sent, even when blank. There is no toast, and showError is off.
        ToolsRequest.post("$PREFIX/completeProfile", buildMap {
            put("nickname", nickname)
            if (portrait.isNotBlank()) put("portrait", portrait)
            if (gender.isNotBlank()) put("gender", gender)
            if (birthday.isNotBlank()) put("birthday", birthday)
        }, showError = false)
    }

    /** 修改性别 POST /mine/editGender {gender} */
    suspend fun editGender(gender: String) { postToast("editGender", arrayOf("gender" to gender)) }

    /** 修改简介 POST /mine/editIntro {intro} */
    suspend fun editIntro(intro: String) { postToast("editIntro", arrayOf("intro" to intro)) }

    /** 修改城市 POST /mine/editCity {province, city} */
    suspend fun editCity(province: String, city: String) { postToast("editCity", arrayOf("province" to province, "city" to city)) }

    /** 修改生日 POST /mine/editBirthday {birthday} */
    suspend fun editBirthday(birthday: String) { postToast("editBirthday", arrayOf("birthday" to birthday)) }

    /**
     * 修改气泡 POST /mine/editBubble {bubbleId}
     * bubbleId 气泡资源ID
     */
    suspend fun editBubble(bubbleId: String) { postToast("editBubble", arrayOf("bubbleId" to bubbleId), "气泡设置成功") }

    /** 编辑主页背景 POST /mine/editProfileBg（{type, url, poster}） */
    suspend fun editProfileBg(type: String, url: String, poster: String = ""): Result<ProfileEditResult> =
        postProfileEdit("editProfileBg", mapOf("type" to type, "url" to url, "poster" to poster))

    /**
     * 仅更新缓存中的气泡 ID（不发布事件）
     */
    fun updateCachedBubbleId(bubbleId: String) {
        // The observable state changes first, so the UI updates even when no cache exists. The
        // cache is rewritten only if one is present, and no request is made and no event is
        // posted.
        this.bubbleId = bubbleId
        val cached = getCachedLocalUser() ?: return
        cacheLocalUser(cached.copy(bubbleId = bubbleId))
    }

    /** 隐私：No 项 POST /mine/editPrivacyNo */
    suspend fun editPrivacyNo(value: String) = editPrivacy("No", value)
    /** 隐私：Phone 项 POST /mine/editPrivacyPhone */
    suspend fun editPrivacyPhone(value: String) = editPrivacy("Phone", value)
    /** 隐私：Scan 项 POST /mine/editPrivacyScan */
    suspend fun editPrivacyScan(value: String) = editPrivacy("Scan", value)
    /** 隐私：Card 项 POST /mine/editPrivacyCard */
    suspend fun editPrivacyCard(value: String) = editPrivacy("Card", value)
    /** 隐私：Group 项 POST /mine/editPrivacyGroup */
    suspend fun editPrivacyGroup(value: String) = editPrivacy("Group", value)

    /** 隐私：关注列表可见 POST /app/mine/privacy/follow_list {value} */
    suspend fun editPrivacyFollowList(value: String) {
        ToolsRequest.post("/app/mine/privacy/follow_list", mapOf("value" to value))
    }

    /** 隐私：粉丝列表可见 POST /app/mine/privacy/fans_list {value} */
    suspend fun editPrivacyFansList(value: String) {
        ToolsRequest.post("/app/mine/privacy/fans_list", mapOf("value" to value))
    }

    /** 隐私：加好友验证 POST /mine/editPrivacyFriendVerify > 用驼峰字段名 privacyFriendVerify */
    suspend fun editPrivacyFriendVerify(value: String) {
        ToolsRequest.post("$PREFIX/editPrivacyFriendVerify", mapOf("privacyFriendVerify" to value))
    }

    /** 提交实名认证 POST /mine/editAuth（4 字段必传，holdCard 选填） */
    suspend fun editAuth(
        name: String,
        idCard: String,
        identity1: String,
        identity2: String,
        holdCard: String = "",
    ) {
        // holdCard is always in the body and is sent as "" when omitted.
        ToolsRequest.post("$PREFIX/editAuth", mapOf(
            "name" to name, "idCard" to idCard,
            "identity1" to identity1, "identity2" to identity2, "holdCard" to holdCard,
        ))
    }

    /** 获取实名认证信息 GET /mine/getAuth（data 为空时返回默认对象） */
    suspend fun getAuth(): RealNameAuthInfo {
        // Unlike getInfo, this call does not pass showError = false, so ToolsRequest's default
        // error handling applies.
        val resp = ToolsRequest.get("$PREFIX/getAuth")
        return resp.dataElement()
            .takeUnless { it is JsonNull }?.let { resp.jsonParser.decodeFromJsonElement(RealNameAuthInfo.serializer(), it) }
            ?: RealNameAuthInfo()
    }

    /** 刷新同步 GET /mine/refresh > 返回值丢弃（仅触发后端刷新） */
    suspend fun refresh() {
        ToolsRequest.get("$PREFIX/refresh", showError = false)
    }

    /**
     * [@Deprecated] 收藏消息 POST /mine/favorite
     * 使用 FavoriteApi.create 替代
     */
    @Deprecated(
        message = "使用 FavoriteApi.create 替代",
        replaceWith = ReplaceWith("FavoriteApi.create(FavoriteCreateRequest(...))")
    )
    internal suspend fun favoriteMessage(
        msgId: String, conversationId: String,
        contentType: Int, content: String,
        preview: String, senderNickname: String, sendTime: Long
    ): ApiResponse = ToolsRequest.post("$PREFIX/favorite", mapOf(
        "msg_id" to msgId, "conversation_id" to conversationId,
        "content_type" to contentType.toString(), "content" to content,
        "preview" to preview, "sender_nickname" to senderNickname,
        "send_time" to sendTime.toString()
    ))

    /** 注销账号 GET /mine/deleted > 成功后清除本地凭据并发布 KickedOffline */
    suspend fun deleted() {
        // Local credentials are cleared and KickedOffline is posted only after the GET returns
        // without throwing. On failure the account stays signed in locally.
        ToolsRequest.get("$PREFIX/deleted")
        showToast("账号已注销")
        AccountManager.clearAll()
        AppEventBus.post(AppEvent.KickedOffline)
    }

    /** 绑定邮箱 POST /mine/editEmail  { email, code } */
    suspend fun setEmail(email: String, code: String) {
        postToast("editEmail", arrayOf("email" to email, "code" to code), "邮箱已绑定")
    }

    /** 发送验证码 POST /mine/sendCode { phone, type } > toast data.msg（缺失时用响应 msg） */
    suspend fun sendCode(phone: String, type: String): MineSendCodeResult {
        val resp = ToolsRequest.post("$PREFIX/sendCode", mapOf("phone" to phone, "type" to type))
        // Prefers data.msg. If data is not an object, or has no msg, the top-level resp.msg is
        // used.
        showToast(dataField(resp, "msg") ?: resp.msg)
        return resp.dataElement()
            .takeUnless { it is JsonNull }?.let { resp.jsonParser.decodeFromJsonElement(MineSendCodeResult.serializer(), it) }
            ?: MineSendCodeResult()
    }

    // ========== 支付密码 ==========

    /** 检查是否设置过支付密码 GET /mine/checkPayPass */
    suspend fun checkPayPass(): Boolean {
        val resp = ToolsRequest.get("$PREFIX/checkPayPass", showError = false)
        // Null data gives false, as does a decoded response whose hasPayPassword is null.
        return resp.dataElement()
            .takeUnless { it is JsonNull }?.let { resp.jsonParser.decodeFromJsonElement(CheckPayPassResponse.serializer(), it) }
            ?.hasPayPassword ?: false
    }

    /** 校验支付密码 POST /mine/verifyPayPass {payPwd} */
    suspend fun verifyPayPass(payPwd: String): Boolean {
        // The server's refusal (a business code, which ToolsRequest throws) means a wrong password;
        // a failed connection (code -1 or an HTTP error) still throws. Toast is off so the caller
        // decides what to show.
        val resp = try {
            ToolsRequest.post("$PREFIX/verifyPayPass", mapOf("payPwd" to payPwd), showError = false)
        } catch (e: ApiException) {
            // A code in 400–499 becomes a plain false, with no toast: 401 returns false, while 500
            // is rethrown to the caller.
            if (e.code in 400..499) return false
            throw e
        }
        // Reaching here means the request did not throw, so isSuccess alone decides the result.
        return resp.isSuccess
    }

    /** 首次设置支付密码 POST /mine/setPayPass {code,payPwd,channel} */
    suspend fun setPayPass(code: String, payPwd: String, channel: String = "sms") {
        // payPwd is sent as given, not md5-hashed the way setPass and editPass hash their
        // passwords.
        ToolsRequest.post("$PREFIX/setPayPass", mapOf("code" to code, "payPwd" to payPwd, "channel" to channel))
        showToast("支付密码设置成功")
    }

    /** 修改支付密码 POST /mine/changePayPass {oldPayPwd, newPayPwd} */
    suspend fun changePayPass(oldPayPwd: String, newPayPwd: String) {
        ToolsRequest.post("$PREFIX/changePayPass", mapOf("oldPayPwd" to oldPayPwd, "newPayPwd" to newPayPwd))
        showToast("支付密码修改成功")
    }

    /** 忘记支付密码重置 POST /mine/resetPayPass {code,payPwd,channel} */
    suspend fun resetPayPass(code: String, payPwd: String, channel: String = "sms") {
        ToolsRequest.post("$PREFIX/resetPayPass", mapOf("code" to code, "payPwd" to payPwd, "channel" to channel))
        showToast("支付密码重置成功")
    }

    // ========== 私有方法 ==========

    /** 资料编辑 POST /mine/{path}，data 解析为 ProfileEditResult；异常包装为失败的 Result */
    private suspend fun postProfileEdit(path: String, body: Map<String, String>): Result<ProfileEditResult> = runCatching {
        // Any exception from the request or from decoding becomes Result.failure. Null data gives
        // a default ProfileEditResult.
        val resp = ToolsRequest.post("$PREFIX/$path", body)
        resp.dataElement()
            .takeUnless { it is JsonNull }?.let { resp.jsonParser.decodeFromJsonElement(ProfileEditResult.serializer(), it) }
            ?: ProfileEditResult()
    }

    private suspend fun postToast(endpoint: String, params: Array<Pair<String, String>>, toast: String = "修改成功") {
        // toMap keeps the last value when a key repeats among the pairs.
        ToolsRequest.post("$PREFIX/$endpoint", params.toMap())
        showToast(toast)
    }

    private suspend fun editPrivacy(suffix: String, value: String) {
        // The suffix builds both the path and the field name: "Phone" posts {"privacyPhone":
        // value} to /mine/editPrivacyPhone. No toast is logged.
        ToolsRequest.post("$PREFIX/editPrivacy$suffix", mapOf("privacy$suffix" to value))
    }

    /** 缓存容器 key（按当前登录账号作用域化） */
    private fun cacheKey(): String = AccountManager.scopedKey(BASE_KEY_LOCAL_USER)

    /**
     * A read error or a corrupt JSON returns null, the same as having no cache, so callers cannot
     * tell the two apart.
     */
    fun getCachedLocalUser(): LocalUser? = try {
        val str = SettingsManager.get(cacheKey(), "")
        if (str.isEmpty()) null else json.decodeFromString(LocalUser.serializer(), str)
    } catch (e: Exception) {
        null
    }

    /** 属性形式的 [getCachedLocalUser] */
    val cachedLocalUser: LocalUser?
        @JvmName("cachedLocalUserProperty") get() = getCachedLocalUser()

    /** 按指定账号 ID 读取资料缓存。accountId 为空返回 null */
    fun getCachedLocalUserOf(accountId: String): LocalUser? {
        if (accountId.isEmpty()) return null
        // The key is built directly from the base and the account ID, so another account's cache
        // is read without changing the current scope. For example, "abc" reads
        // "mine_local_user_abc".
        val key = "${BASE_KEY_LOCAL_USER}_$accountId"
        return try {
            val str = SettingsManager.get(key, "")
            if (str.isEmpty()) null else json.decodeFromString(LocalUser.serializer(), str)
        } catch (e: Exception) {
            null
        }
    }

    /** 获取缓存的原始 JSON（无缓存时返回 "{}"） */
    fun getCachedLocalUserJson(): String {
        // An empty value or a failed read both give "{}".
        val str = try { SettingsManager.get(cacheKey(), "") } catch (e: Exception) { "" }
        return if (str.isEmpty()) "{}" else str
    }

    /** 属性形式的 [getCachedLocalUserJson] */
    val cachedLocalUserJson: String
        /**
         * The JvmName on these two getters stops the generated property getter from clashing on
         * the JVM with the function of the same name.
         */
        @JvmName("cachedLocalUserJsonProperty") get() = getCachedLocalUserJson()

    private fun cacheLocalUser(user: LocalUser) {
        // Write failures are swallowed, so a failed save leaves the previous cache in place
        // without any signal.
        try { SettingsManager.settings.putString(cacheKey(), json.encodeToString(LocalUser.serializer(), user)) } catch (e: Exception) {}
    }

    /** 清除当前账号的资料缓存，同时移除旧版非作用域 key */
    fun clearLocalUserCache() {
        // Each removal has its own runCatching, so a failure in the first still lets the second
        // run.
        runCatching { SettingsManager.remove(cacheKey()) }
        runCatching { SettingsManager.remove(LEGACY_KEY_LOCAL_USER) }
    }

    /** 取响应 data 对象内某字段字符串；非对象/缺失返回 null → 调用方回退整响应字段 */
    private fun dataField(resp: ApiResponse, key: String): String? =
        try { resp.dataElement().jsonObject[key]?.jsonPrimitive?.content } catch (e: Exception) { null }

    private fun showToast(msg: String) {
        // Only writes a debug log and shows no UI. Every toast message in MineApi goes through
        // here.
        AppLogger.d("MineApi", "提示(未弹 UI): $msg")
    }
}
