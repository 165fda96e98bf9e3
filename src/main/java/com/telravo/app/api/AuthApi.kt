/*
 * Wraps the server's /auth endpoints as suspend calls on one object. They cover verification
 * codes, password and code login, registration, password reset, QR and device-authorization flows,
 * third-party sign-in, IM token and status, security login and logout. Each method builds a form
 * map and sends it through ToolsRequest. It then either decodes the response's data element into a
 * model (LoginResponse, AuthSendCodeResult) or reads single string fields through the private
 * dataField helper. Methods without a try block let request and decoding exceptions reach the
 * caller. The QR, device-auth, IM-status and appeal methods turn failures into result values and
 * rethrow only cancellation.
 */
package com.telravo.app.api

import com.telravo.app.api.model.AuthSendCodeResult
import com.telravo.app.api.model.LoginResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ApiSigning
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.service.LogoutCleaner
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.getPlatform
import com.telravo.app.openim.OpenIMMessageManager
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 认证接口封装
 *
 * 所有接口 path 以 `/auth` 开头。
 */
object AuthApi {

    /**
     * Every endpoint path is PREFIX plus a suffix, e.g. "/auth" + "/sendCode" gives
     * "/auth/sendCode".
     */
    private const val PREFIX = "/auth"
    /**
     * A getter rather than a stored value, so getPlatform() is queried on each read; getImToken
     * and checkImConnection send it as a decimal string.
     */
    private val platformId: Int get() = getPlatform().code

    // =========================================================
    // 1. 验证码相关
    // =========================================================

    /** 发送短信验证码。 */
    suspend fun sendCode(
        phone: String,
        type: String,
        email: String? = null,
        captchaVerifyParam: String? = null
    ): SendCodeResponse {
        // Because the map holds Any? values, email stays in the form even when it is null; only
        // the captcha parameter is left out entirely when null or blank.
        val form = buildMap<String, Any?> {
            put("phone", phone)
            put("email", email)
            put("type", type)
            if (!captchaVerifyParam.isNullOrBlank()) put("captchaVerifyParam", captchaVerifyParam)
        }

        // The message passed to showToast prefers a "msg" field inside data and falls back to the
        // top-level msg.
        val resp = ToolsRequest.post("$PREFIX/sendCode", form, false)
        showToast(resp.dataField("msg") ?: resp.msg)

        // A JSON null data element means no model, so code and verifyCode below fall back to empty
        // values; any other shape is decoded, and a decoding failure propagates to the caller.
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<AuthSendCodeResult>(element)
        val code = model?.code ?: ""
        // An empty code is replaced by "200", so finalCode is never empty and success ends up
        // equal to resp.isSuccess; e.g. code "" becomes "200", giving success = isSuccess && true.
        val finalCode = code.ifEmpty { "200" }
        val success = resp.isSuccess && finalCode.isNotEmpty()

        // verifyCode is "" when the server returned no model or the model had no code.
        return SendCodeResponse(success = success, verifyCode = model?.verifyCode ?: "")
    }

    /** 发送邮箱验证码。 */
    suspend fun sendEmailCode(email: String, type: String = "0"): SendCodeResponse {
        // Same flow as sendCode, but the form always has exactly email and type, with type
        // defaulting to "0".
        val form = mapOf("email" to email, "type" to type)
        val resp = ToolsRequest.post("$PREFIX/sendEmailCode", form, false)
        showToast(resp.dataField("msg") ?: resp.msg)

        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<AuthSendCodeResult>(element)
        val code = model?.code ?: ""
        // As in sendCode, an empty code becomes "200", so success follows resp.isSuccess alone.
        val finalCode = code.ifEmpty { "200" }
        val success = resp.isSuccess && finalCode.isNotEmpty()

        return SendCodeResponse(success = success, verifyCode = model?.verifyCode ?: "")
    }

    // =========================================================
    // 2. 登录
    // =========================================================

    suspend fun loginPass(
        phone: String,
        pass: String,
        deviceId: String,
        captchaVerifyParam: String? = null
    ): LoginResponse {
        // The password goes through ApiSigning.md5 before entering the form, so the server
        // receives the digest rather than the typed text; registerByPhone, registerByEmail, forgot
        // and completeThirdPartySetup do the same.
        val safePass = ApiSigning.md5(pass)
        val form = buildMap<String, Any?> {
            put("phone", phone)
            put("password", safePass)
            put("deviceId", deviceId)
            if (!captchaVerifyParam.isNullOrBlank()) put("captchaVerifyParam", captchaVerifyParam)
        }
        // Errors from the request or from decoding are not caught here and reach the caller.
        val resp = ToolsRequest.post("$PREFIX/loginByPwd", form, false)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        // A null data element yields a default-constructed LoginResponse instead of null, so
        // callers must inspect its fields to tell a real login from an empty reply.
        return model ?: LoginResponse()
    }

    suspend fun loginCode(phone: String, code: String, deviceId: String): LoginResponse {
        // Unlike loginPass, the code is sent as typed and no captcha parameter is added.
        val form = mapOf("phone" to phone, "code" to code, "deviceId" to deviceId)
        val resp = ToolsRequest.post("$PREFIX/loginByCode", form, false)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    // =========================================================
    // 3. 注册
    // =========================================================

    suspend fun register(phone: String, email: String, code: String): LoginResponse {
        val form = mapOf("phone" to phone, "email" to email, "code" to code)
        // One of the few post calls here that leaves ToolsRequest.post's third argument at its
        // default, like changePhone, forceLogout(platformId) and setSecurityLogin.
        val resp = ToolsRequest.post("$PREFIX/register", form)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    suspend fun registerByPhone(
        phone: String,
        code: String,
        pass: String,
        deviceId: String
    ): LoginResponse {
        val safePass = ApiSigning.md5(pass)
        // The form carries phone, code, the MD5 password and deviceId; the reply is decoded the
        // same way as loginPass.
        val form = mapOf("phone" to phone, "code" to code, "password" to safePass, "deviceId" to deviceId)
        val resp = ToolsRequest.post("$PREFIX/registerByPhone", form, false)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    suspend fun registerByEmail(
        email: String,
        code: String,
        pass: String,
        deviceId: String
    ): LoginResponse {
        val safePass = ApiSigning.md5(pass)
        // Same as registerByPhone with email in place of phone.
        val form = mapOf("email" to email, "code" to code, "password" to safePass, "deviceId" to deviceId)
        val resp = ToolsRequest.post("$PREFIX/registerByEmail", form, false)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    // =========================================================
    // 4. 忘记密码
    // =========================================================

    suspend fun forgot(phone: String, code: String, pass: String) {
        val safePass = ApiSigning.md5(pass)
        val form = mapOf("phone" to phone, "password" to safePass, "code" to code)
        // The response is ignored; only an exception from the request keeps the success message
        // below from being printed.
        ToolsRequest.post("$PREFIX/forget", form, false)
        // Reached only when the post returned without throwing; showToast prints only in debug
        // mode.
        showToast("密码重置成功")
    }

    // =========================================================
    // 5. 扫码登录
    // =========================================================

    /** 通知服务器：已扫码。业务失败与网络异常都转成失败结果返回。 */
    suspend fun notifyQrScan(token: String): NotifyQrScanResult {
        // Three outcomes: a normal reply is success with nickname and portrait from data; an
        // ApiException keeps the server message, or a default when blank; any other exception
        // gives a fixed fallback message.
        return try {
            val resp = ToolsRequest.post("$PREFIX/notifyQrScanned", mapOf("token" to token), false)
            if (AppConfig.App.debug) println("🟢 [AuthApi] notifyQrScanned 成功 resp=$resp")
            // A missing nickname or portrait becomes "".
            NotifyQrScanResult(
                success = true,
                message = "已扫码",
                nickname = resp.dataField("nickname") ?: "",
                portrait = resp.dataField("portrait") ?: ""
            )
        } catch (e: ApiException) {
            if (AppConfig.App.debug) println("🟡 [AuthApi] notifyQrScanned 业务失败 code=${e.code} msg=${e.serverMessage}")
            NotifyQrScanResult(
                success = false,
                message = e.serverMessage.ifBlank { "扫码通知失败，请重试" }
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic Exception branch, so a cancelled
            // coroutine stops instead of being reported as a failed scan.
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AuthApi] notifyQrScanned 网络异常 ${e.message}")
            NotifyQrScanResult(success = false, message = "人气爆棚")
        }
    }

    suspend fun loginScan(token: String): QrLoginResult {
        return try {
            // The response body is not read; reaching the next line without an exception is what
            // counts as confirmation.
            ToolsRequest.post("$PREFIX/confirmQrCode", mapOf("token" to token), false)
            QrLoginResult(success = true, message = "登录确认成功")
        } catch (e: ApiException) {
            QrLoginResult(success = false, message = e.serverMessage.ifBlank { "确认失败，请重试" })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Non-API failures such as network errors get the same fixed fallback text as
            // notifyQrScan.
            QrLoginResult(success = false, message = "人气爆棚")
        }
    }

    // =========================================================
    // 6. 第三方登录
    // =========================================================

    suspend fun loginByWechat(authCode: String): LoginResponse {
        // The three third-party logins differ only in path and form fields; each decodes data into
        // LoginResponse with the same empty-default rule.
        val form = mapOf("authCode" to authCode)
        val resp = ToolsRequest.post("$PREFIX/loginByWechat", form, false)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    suspend fun loginByDouyin(authCode: String): LoginResponse {
        val form = mapOf("authCode" to authCode)
        val resp = ToolsRequest.post("$PREFIX/loginByDouyin", form, false)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    suspend fun loginByApple(
        authorizationCode: String,
        identityToken: String,
        userIdentifier: String
    ): LoginResponse {
        val form = mapOf(
            "authorizationCode" to authorizationCode,
            "identityToken" to identityToken,
            "userIdentifier" to userIdentifier
        )
        val resp = ToolsRequest.post("$PREFIX/loginByApple", form, false)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    // =========================================================
    // 7. 第三方登录后续（临时 token 交换）
    // =========================================================

    suspend fun bindPhone(
        phone: String,
        code: String,
        tempToken: String,
        confirmBind: Boolean = false
    ): LoginResponse {
        val form = mapOf("phone" to phone, "code" to code, "confirmBind" to confirmBind)
        // tempToken travels as the tokenOverride argument, not in the form; confirmBind is sent as
        // a Boolean and defaults to false.
        val resp = ToolsRequest.post("$PREFIX/bindPhone", form, false, tokenOverride = tempToken)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    suspend fun completeThirdPartySetup(
        phone: String,
        code: String,
        pass: String,
        tempToken: String,
        confirmBind: Boolean = false
    ): LoginResponse {
        val safePass = ApiSigning.md5(pass)
        val form = mapOf("phone" to phone, "code" to code, "password" to safePass, "confirmBind" to confirmBind)
        // Same as bindPhone plus an MD5 password, and also sent with tempToken as tokenOverride.
        val resp = ToolsRequest.post("$PREFIX/completeThirdPartySetup", form, false, tokenOverride = tempToken)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    suspend fun exchangeToken(tempToken: String): LoginResponse {
        // Here the temporary token is a form field and no tokenOverride is passed, unlike
        // bindPhone and completeThirdPartySetup.
        val form = mapOf("tempToken" to tempToken)
        val resp = ToolsRequest.post("$PREFIX/exchangeToken", form, false)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    // =========================================================
    // 8. 账号维护
    // =========================================================

    suspend fun changePhone(newPhone: String, code: String) {
        val form = mapOf("phone" to newPhone, "code" to code)
        ToolsRequest.post("$PREFIX/changePhone", form)
        // Printed only after the post returns normally.
        showToast("手机号修改成功")
    }

    suspend fun getImToken(): String {
        val form = mapOf("platformId" to platformId.toString())
        // Returns "" when data has no token field or is not a JSON object.
        return ToolsRequest.get("$PREFIX/imToken", form, false)
            .dataField("token") ?: ""
    }

    /** 查询 IM 平台在线状态；请求失败时返回 null。 */
    suspend fun checkImConnection(): Boolean? {
        return try {
            val form = mapOf("platformId" to platformId.toString())
            // This is the only call given an explicit timeout, 8000 ms; a timeout or any other
            // non-cancellation error makes the method return null.
            val resp = ToolsRequest.get(
                "$PREFIX/imStatus", form, false,
                timeoutMs = 8000L
            )
            // toBooleanStrictOrNull accepts only exactly "true" or "false", so "1" or a missing
            // field also yields null, unlike getSecurityLogin, which accepts "1".
            resp.dataField("platformOnline")?.toBooleanStrictOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /** 强制下线；platformId 为 0 时不带平台参数。 */
    suspend fun forceLogout(platformId: Int = 0) {
        // The parameter shadows the platformId property; 0 sends a null form, and any other value
        // is sent under the key "platformID". Because a parameterless forceLogout() also exists, a
        // call with no arguments resolves to that overload, so this one runs only when an argument
        // is given.
        val form = if (platformId != 0) mapOf("platformID" to platformId) else null
        ToolsRequest.post("$PREFIX/forceLogout", form)
    }

    // =========================================================
    // 9. 退出登录
    // =========================================================

    /**
     * 退出登录：解绑推送别名、通知服务端退出、清理本地登录态并广播
     * [com.telravo.app.core.event.AppEvent.KickedOffline]。
     */
    suspend fun logout() {
        // The server user id is preferred; an empty one falls back to the account id, and to ""
        // when that is null.
        val userId = AccountManager.currentServerUserId.ifEmpty { AccountManager.currentAccountId ?: "" }

        // 1. 解绑推送别名（失败忽略）
        runCatching { LogoutCleaner.unbindPushAlias(userId) }

        // 2. 通知服务端退出
        runCatching { ToolsRequest.get("$PREFIX/logout") }

        // 3. 清理 IM 消息缓存
        runCatching { OpenIMMessageManager.clearMessageCache() }

        // 4. 清理 WebView Cookie
        runCatching { LogoutCleaner.clearWebViewCookies() }

        // 5. 清除本地登录态
        SettingsManager.remove("auth_token")
        // Both tokens are removed only after the server logout request has been attempted and
        // before KickedOffline is posted. Unlike the earlier steps, these removals are not wrapped
        // in runCatching, so a failure here skips the event and the toast.
        SettingsManager.remove("auth_shop_token")

        // 6. 广播下线事件
        AppEventBus.post(AppEvent.KickedOffline)

        showToast("已退出登录")
    }

    /**
     * 与 [logout] 相同的本地清理并广播下线事件，但不调用服务端退出接口，也不输出提示。
     */
    suspend fun forceLogout() {
        // Same user-id fallback as logout; the server logout request and the toast are left out.
        val userId = AccountManager.currentServerUserId.ifEmpty { AccountManager.currentAccountId ?: "" }

        runCatching { LogoutCleaner.unbindPushAlias(userId) }
        runCatching { OpenIMMessageManager.clearMessageCache()}
        runCatching { LogoutCleaner.clearWebViewCookies()}

        SettingsManager.remove("auth_token")
        SettingsManager.remove("auth_shop_token")
        // Posted after both tokens are removed, in the same order as logout.
        AppEventBus.post(AppEvent.KickedOffline)
    }

    // =========================================================
    // 10. 安全登录
    // =========================================================

    suspend fun setSecurityLogin(enabled: Boolean, deviceId: String) {
        // The flag and device id are sent as they are, the Boolean included; the response is
        // ignored.
        val form = mapOf("enabled" to enabled, "deviceId" to deviceId)
        ToolsRequest.post("$PREFIX/securityLogin", form)
    }

    suspend fun getSecurityLogin(): SecurityLoginState {
        val resp = ToolsRequest.get("$PREFIX/securityLogin", null, false)
        // dataField returns the text of the JSON value, so both "true" and true, or "1" and 1,
        // count as on; anything else, including a missing field, is false.
        val enabled = resp.dataField("enabled")
        val bound = resp.dataField("bound")
        return SecurityLoginState(
            enabled = enabled == "true" || enabled == "1",
            bound = bound == "true" || bound == "1"
        )
    }

    // =========================================================
    // 11. 设备授权
    // =========================================================

    /** 用设备授权票据获取二维码 token。 */
    suspend fun deviceAuthGetQrCode(ticket: String): String {
        val form = mapOf("deviceAuthTicket" to ticket)
        // An empty string means the reply had no token or its data was not an object; request
        // errors propagate.
        return ToolsRequest.post("$PREFIX/deviceAuth/getQrCode", form, false)
            .dataField("token") ?: ""
    }

    /** 查询扫码状态；缺少 status 时按 "expired" 处理。 */
    suspend fun deviceAuthQueryStatus(token: String): DeviceAuthStatus {
        val form = mapOf("token" to token)
        val resp = ToolsRequest.get("$PREFIX/deviceAuth/queryStatus", form, false)
        // A missing status defaults to "expired", so a reply without status looks the same as an
        // expired code; both token fields default to "".
        return DeviceAuthStatus(
            status = resp.dataField("status") ?: "expired",
            loginToken = resp.dataField("loginToken") ?: "",
            shopToken = resp.dataField("shopToken") ?: ""
        )
    }

    /** 通知服务端已扫码；请求失败返回 false。 */
    suspend fun deviceAuthNotifyScanned(token: String): Boolean {
        // Any exception other than cancellation, whether from the API or the network, gives false;
        // the reply body is never read.
        return try {
            val form = mapOf("token" to token)
            ToolsRequest.post("$PREFIX/deviceAuth/notifyScanned", form, false)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 确认扫码登录；请求失败返回 false。
     * @param token 扫描到的二维码 token
     */
    suspend fun deviceAuthConfirm(token: String): Boolean {
        // Same pattern as deviceAuthNotifyScanned: true only when the post returns, false on any
        // non-cancellation exception.
        return try {
            val form = mapOf("token" to token)
            ToolsRequest.post("$PREFIX/deviceAuth/confirm", form, false)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 设备授权恢复：手机号验证码 + 真实姓名 + 身份证号验证。
     */
    suspend fun deviceAuthRecover(
        phone: String,
        code: String,
        realName: String,
        idCardNo: String,
        deviceId: String
    ): LoginResponse {
        // The five fields are sent as given, and the reply is decoded into LoginResponse with the
        // same empty default as the login calls.
        val form = mapOf(
            "phone" to phone,
            "code" to code,
            "realName" to realName,
            "idCardNo" to idCardNo,
            "deviceId" to deviceId
        )
        val resp = ToolsRequest.post("$PREFIX/deviceAuth/recover", form, false)
        val element = resp.dataElement()
        val model = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<LoginResponse>(element)
        return model ?: LoginResponse()
    }

    /** 提交安全申诉；成功返回空串，失败返回错误文案。 */
    suspend fun submitSecurityAppeal(
        phone: String,
        realName: String,
        idCardNo: String,
        content: String
    ): String {
        // The empty string signals success, so callers test for "" rather than a Boolean. An
        // ApiException yields the server text, or a default when blank, and other errors give a
        // fixed fallback.
        return try {
            val form = mapOf(
                "phone" to phone,
                "realName" to realName,
                "idCardNo" to idCardNo,
                "content" to content
            )
            ToolsRequest.post("$PREFIX/deviceAuth/appeal", form, false)
            ""
        } catch (e: ApiException) {
            e.serverMessage.ifBlank { "提交失败，请重试" }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "人气爆棚"
        }
    }

    // =========================================================
    // 内部工具
    // =========================================================

    private fun ApiResponse.dataField(key: String): String? {
        // Any failure to view data as a JSON object, e.g. data being JSON null or an array,
        // returns null instead of throwing.
        val obj = try { dataElement().jsonObject } catch (e: Exception) { return null }
        // content gives a primitive's raw text: a string unquoted, a number or boolean as its
        // text, and a JSON null as the text "null"; a missing key yields null.
        return obj[key]?.jsonPrimitive?.content
    }

    /**
     * Every "toast" in this object only prints when AppConfig.App.debug is true; otherwise the
     * message is dropped.
     */
    private fun showToast(msg: String) {
        // 不弹 UI，仅在调试模式下输出。
        if (AppConfig.App.debug) println("🟢 [AuthApi] 提示(未弹 UI): $msg")
    }

    // =========================================================
    // 值对象
    // =========================================================

    data class SendCodeResponse(
        val success: Boolean,
        val verifyCode: String = ""
    )

    /**
     * `notifyQrScan` 调用结果。
     *  success=true 时带回 nickname/portrait；失败时 message 为提示文案。
     */
    data class NotifyQrScanResult(
        val success: Boolean,
        val message: String,
        val nickname: String = "",
        val portrait: String = ""
    )

    /**
     * Result of loginScan; message holds either the success text or the failure text.
     */
    data class QrLoginResult(
        val success: Boolean,
        val message: String
    )

    /**
     * Built by getSecurityLogin from the text of the "enabled" and "bound" fields.
     */
    data class SecurityLoginState(
        val enabled: Boolean,
        val bound: Boolean
    )

    /** 设备授权扫码状态。 */
    data class DeviceAuthStatus(
        val status: String,
        val loginToken: String = "",
        val shopToken: String = ""
    )
}
