// Part of the stand-in for the app's backend (stubs/server): /auth/* (AuthApi). SMS and e-mail
// codes are a plain stand-in: the code is issued in the answer (verifyCode), as the app reads it.
// Third-party sign-in is a plain stand-in too: the auth code names the outside account.
package com.telravo.stub

import kotlin.random.Random

object Accounts {
    private var userSeq = 100000L

    /** A profile in the LocalUser shape, with the given fields laid over the defaults. */
    fun profile(fields: Map<String, Any?>): Rec = rec(
        "userId" to "", "phone" to "", "nickname" to "", "portrait" to "", "gender" to "", "intro" to "",
        "birthday" to "", "province" to "", "city" to "", "ipRegion" to "本地", "userNo" to "", "email" to "",
        "phoneBound" to true, "profileCompleted" to true, "setupRequired" to false, "auth" to "0", "authLabel" to "未认证",
        "name" to "", "idCard" to "", "privacyNo" to "0", "privacyPhone" to "0", "privacyScan" to "0", "privacyCard" to "0",
        "privacyGroup" to "0", "privacyFollowList" to "0", "privacyFansList" to "0", "privacyFriendVerify" to "1",
        "bubbleId" to "", "bgType" to "", "bgUrl" to "", "bgPoster" to "", "vipLevel" to 0, "isVip" to false,
        "vipExpired" to false, "vipExp" to 0L, "vipExpireAt" to 0L, "riskLevel" to "normal", "createdAt" to timeStr(),
    ).apply { putAll(fields); put("userNo", get("userNo").toString().ifEmpty { get("userId").toString() }) }

    fun create(phone: String = "", email: String = "", password: String = ""): Rec {
        val id = (++userSeq).toString()
        val u = profile(mapOf("userId" to id, "phone" to phone, "email" to email, "nickname" to "用户$id",
            "phoneBound" to phone.isNotEmpty(), "profileCompleted" to false))
        Store.users[id] = u
        Store.secrets[id] = rec("password" to password, "payPwd" to "", "devices" to mutableListOf<Rec>(),
            "trusted" to mutableSetOf<String>(), "securityLogin" to false)
        return u
    }

    fun byPhone(phone: String): Rec? = Store.users.values.firstOrNull { phone.isNotEmpty() && it["phone"] == phone }
    fun byEmail(email: String): Rec? = Store.users.values.firstOrNull { email.isNotEmpty() && it["email"] == email }
    fun secret(uid: String): Rec = Store.secrets.getOrPut(uid) { rec("password" to "", "payPwd" to "", "devices" to mutableListOf<Rec>(), "trusted" to mutableSetOf<String>(), "securityLogin" to false) }

    fun sendCode(target: String): Rec {
        if (target.isBlank()) fail("请输入手机号或邮箱", 400)
        val code = (100000 + Random.nextInt(900000)).toString()
        Store.codes[target] = code
        return rec("code" to "200", "verifyCode" to code, "msg" to "验证码已发送")
    }

    /** Checks and uses up the last code sent to [target]. */
    fun checkCode(target: String, code: String) {
        if (code.isBlank() || Store.codes[target] != code) fail("验证码错误", 400)
        Store.codes.remove(target)
    }

    /** Checks a code sent to the user's phone or e-mail (the app lets the user pick the channel). */
    fun checkOwnCode(u: Rec, code: String) {
        val target = listOf(u["phone"].toString(), u["email"].toString()).firstOrNull { it.isNotEmpty() && Store.codes[it] == code }
        checkCode(target ?: u["phone"].toString(), code)
    }

    /** The answer of every login (LoginResponse); with security login on, an unknown device needs authorisation. */
    fun login(r: Req, u: Rec, type: String, deviceId: String = r.str("deviceId")): Rec {
        val uid = u["userId"].toString()
        if (u["banned"] == true) fail("账号已被封禁", 423)
        val sec = secret(uid)
        @Suppress("UNCHECKED_CAST") val trusted = sec["trusted"] as MutableSet<String>
        if (sec["securityLogin"] == true && deviceId.isNotEmpty() && deviceId !in trusted) {
            val ticket = Store.newToken()
            Store.table("deviceAuth") += rec("ticket" to ticket, "uid" to uid, "deviceId" to deviceId)
            return rec("needDeviceAuth" to true, "deviceAuthTicket" to ticket, "banned" to "N", "phoneBound" to "Y")
        }
        if (deviceId.isNotEmpty()) trusted += deviceId
        val token = Store.newToken()
        Store.tokens[token] = uid
        @Suppress("UNCHECKED_CAST") val devices = sec["devices"] as MutableList<Rec>
        val h = r.call.request.headers
        devices.removeAll { it["device_id"] == deviceId && deviceId.isNotEmpty() }
        devices += rec("device_id" to deviceId, "token" to token, "device_model" to java.net.URLDecoder.decode(h["device-model"] ?: "", "UTF-8"),
            "os_version" to java.net.URLDecoder.decode(h["os-version"] ?: "", "UTF-8"), "app_version" to (h["build"] ?: ""),
            "platform" to (h["device"] ?: ""), "platform_text" to (h["device"] ?: ""), "login_type" to type,
            "login_type_text" to mapOf("pwd" to "密码登录", "code" to "验证码登录", "register" to "注册", "third" to "第三方登录", "qr" to "扫码登录")[type],
            "ip_region" to u["ipRegion"], "last_login_at" to timeStr(), "last_login_at_ms" to now())
        return rec("token" to token, "shopToken" to token, "banned" to "N",
            "phoneBound" to if (u["phoneBound"] == true) "Y" else "N",
            "profileCompleted" to (u["profileCompleted"] == true), "setupRequired" to (u["setupRequired"] == true),
            "appealApproved" to Store.table("appeals").lastOrNull { it["phone"] == u["phone"] && it["status"] == "approved" }
                ?.let { rec("approved" to true, "review_time" to it["review_time"]) })
    }

    fun logout(token: String?) {
        val uid = Store.tokens.remove(token ?: return) ?: return
        @Suppress("UNCHECKED_CAST") (secret(uid)["devices"] as MutableList<Rec>).removeAll { it["token"] == token }
    }

    /** A pending third-party sign-in, answered with a temporary token until a phone is bound. */
    fun third(r: Req, provider: String, subject: String): Rec {
        if (subject.isBlank()) fail("授权失败", 400)
        val key = "$provider:$subject"
        Store.users.values.firstOrNull { key in (it["thirdParty"] as? List<*>).orEmpty() }?.let { return login(r, it, "third") }
        val temp = Store.newToken()
        Store.table("thirdTemp") += rec("temp" to temp, "key" to key)
        return rec("token" to temp, "banned" to "N", "phoneBound" to "N", "profileCompleted" to false, "setupRequired" to true)
    }

    fun bindThird(r: Req, password: String?): Rec {
        val temp = r.opt("tempToken") ?: r.token ?: fail("授权已过期", 401)
        val pending = Store.table("thirdTemp").firstOrNull { it["temp"] == temp } ?: fail("授权已过期", 401)
        val phone = r.need("phone")
        checkCode(phone, r.need("code"))
        val existing = byPhone(phone)
        if (existing != null && !r.bool("confirmBind")) fail("该手机号已注册，确认绑定到已有账号？", 409)
        val u = existing ?: create(phone, password = password.orEmpty())
        if (password != null) secret(u["userId"].toString())["password"] = password
        u["thirdParty"] = ((u["thirdParty"] as? List<*>).orEmpty() + pending["key"])
        u["phoneBound"] = true; u["setupRequired"] = false
        pending["uid"] = u["userId"]
        return login(r, u, "third")
    }
}

fun authRoutes() {
    val p = "/auth"
    Routes.post("$p/sendCode") { r -> Accounts.sendCode(r.opt("phone")?.takeIf { it.isNotBlank() } ?: r.str("email")) }
    Routes.post("$p/sendEmailCode") { r -> Accounts.sendCode(r.need("email")) }
    Routes.post("$p/loginByPwd") { r ->
        val u = Accounts.byPhone(r.need("phone")) ?: Accounts.byEmail(r.str("phone")) ?: fail("账号或密码错误", 400)
        if (Accounts.secret(u["userId"].toString())["password"] != r.need("password")) fail("账号或密码错误", 400)
        Accounts.login(r, u, "pwd")
    }
    Routes.post("$p/loginByCode") { r ->
        val phone = r.need("phone")
        Accounts.checkCode(phone, r.need("code"))
        Accounts.login(r, Accounts.byPhone(phone) ?: Accounts.create(phone), "code")
    }
    Routes.post("$p/register") { r ->
        val phone = r.str("phone"); val email = r.str("email")
        Accounts.checkCode(phone.ifBlank { email }, r.need("code"))
        if (Accounts.byPhone(phone) != null || Accounts.byEmail(email) != null) fail("账号已存在", 400)
        Accounts.login(r, Accounts.create(phone, email), "register")
    }
    Routes.post("$p/registerByPhone") { r ->
        val phone = r.need("phone")
        Accounts.checkCode(phone, r.need("code"))
        if (Accounts.byPhone(phone) != null) fail("该手机号已注册", 400)
        Accounts.login(r, Accounts.create(phone, password = r.need("password")), "register")
    }
    Routes.post("$p/registerByEmail") { r ->
        val email = r.need("email")
        Accounts.checkCode(email, r.need("code"))
        if (Accounts.byEmail(email) != null) fail("该邮箱已注册", 400)
        Accounts.login(r, Accounts.create(email = email, password = r.need("password")).apply { put("phoneBound", false) }, "register")
    }
    Routes.post("$p/forget") { r ->
        val phone = r.need("phone")
        Accounts.checkCode(phone, r.need("code"))
        val u = Accounts.byPhone(phone) ?: fail("账号不存在", 400)
        Accounts.secret(u["userId"].toString())["password"] = r.need("password"); null
    }
    // Scan-to-login: a waiting device shows a token (deviceAuth/getQrCode); a logged-in phone scans and confirms.
    fun qr(r: Req) = Store.table("qr").firstOrNull { it["token"] == r.need("token") && now() - (it["at"] as Long) < 300_000 } ?: fail("二维码已失效", 400)
    Routes.post("$p/notifyQrScanned") { r ->
        val q = qr(r); q["status"] = "scanned"; q["scanner"] = r.uid
        val u = Store.users[q["uid"]?.toString() ?: r.uid] ?: r.user
        rec("nickname" to u["nickname"], "portrait" to u["portrait"])
    }
    Routes.post("$p/confirmQrCode") { r ->
        val q = qr(r)
        if (q["uid"] != null && q["uid"] != r.uid) fail("请使用本人账号确认", 403)
        val u = r.user
        q["status"] = "confirmed"
        val res = Accounts.login(r, u, "qr", q["deviceId"]?.toString() ?: "")
        q["loginToken"] = res["token"]; null
    }
    Routes.post("$p/loginByWechat") { r -> Accounts.third(r, "wechat", r.str("authCode")) }
    Routes.post("$p/loginByDouyin") { r -> Accounts.third(r, "douyin", r.str("authCode")) }
    Routes.post("$p/loginByApple") { r -> Accounts.third(r, "apple", r.str("userIdentifier")) }
    Routes.post("$p/bindPhone") { r -> Accounts.bindThird(r, null) }
    Routes.post("$p/completeThirdPartySetup") { r -> Accounts.bindThird(r, r.need("password")) }
    Routes.post("$p/exchangeToken") { r ->
        val pending = Store.table("thirdTemp").firstOrNull { it["temp"] == r.need("tempToken") && it["uid"] != null } ?: fail("授权已过期", 401)
        Accounts.login(r, Store.users[pending["uid"].toString()] ?: fail("账号不存在", 400), "third")
    }
    Routes.post("$p/changePhone") { r ->
        val phone = r.need("phone")
        Accounts.checkCode(phone, r.need("code"))
        if (Accounts.byPhone(phone) != null) fail("该手机号已被使用", 400)
        r.user["phone"] = phone; r.user["phoneBound"] = true; null
    }
    Routes.get("$p/imToken") { r ->
        val t = Store.newToken(); Store.imTokens[t] = r.uid
        rec("token" to t, "userID" to r.uid, "expireTimeSeconds" to 7 * 86400)
    }
    Routes.get("$p/imStatus") { r -> rec("platformOnline" to (r.uid in Store.imOnline)) }
    Routes.post("$p/forceLogout") { r ->
        Im.event(listOf(r.uid), "kickedOffline", rec()); null
    }
    Routes.get("$p/logout") { r -> Accounts.logout(r.token); null }
    Routes.post("$p/securityLogin") { r ->
        val sec = Accounts.secret(r.uid)
        sec["securityLogin"] = r.bool("enabled")
        @Suppress("UNCHECKED_CAST") if (r.bool("enabled")) (sec["trusted"] as MutableSet<String>) += r.str("deviceId"); null
    }
    Routes.get("$p/securityLogin") { r ->
        val sec = Accounts.secret(r.uid)
        rec("enabled" to (sec["securityLogin"] == true), "bound" to ((sec["trusted"] as Set<*>).isNotEmpty()))
    }
    Routes.post("$p/deviceAuth/getQrCode") { r ->
        val d = Store.table("deviceAuth").firstOrNull { it["ticket"] == r.need("deviceAuthTicket") } ?: fail("授权票据无效", 400)
        // The QR shows the token as is; the old device's scanner knows it by its device_login: prefix.
        val t = "device_login:" + Store.newToken()
        Store.table("qr") += rec("token" to t, "uid" to d["uid"], "deviceId" to d["deviceId"], "status" to "waiting", "at" to now())
        rec("token" to t)
    }
    Routes.get("$p/deviceAuth/queryStatus") { r ->
        val q = Store.table("qr").firstOrNull { it["token"] == r.need("token") }
        val status = when { q == null -> "expired"; now() - (q["at"] as Long) > 300_000 && q["status"] != "confirmed" -> "expired"; else -> q["status"] }
        rec("status" to status, "loginToken" to (q?.get("loginToken") ?: ""), "shopToken" to (q?.get("loginToken") ?: ""))
    }
    Routes.post("$p/deviceAuth/notifyScanned") { r -> val q = qr(r); q["status"] = "scanned"; null }
    Routes.post("$p/deviceAuth/confirm") { r ->
        val q = qr(r)
        if (q["uid"] != r.uid) fail("请使用本人账号确认", 403)
        @Suppress("UNCHECKED_CAST") (Accounts.secret(r.uid)["trusted"] as MutableSet<String>) += q["deviceId"].toString()
        q["status"] = "confirmed"
        q["loginToken"] = Accounts.login(r, r.user, "qr", q["deviceId"].toString())["token"]; null
    }
    Routes.post("$p/deviceAuth/recover") { r ->
        val phone = r.need("phone")
        Accounts.checkCode(phone, r.need("code"))
        val u = Accounts.byPhone(phone) ?: fail("账号不存在", 400)
        if (u["auth"] == "1" && (u["name"] != r.str("realName") || u["idCard"] != r.str("idCardNo"))) fail("身份信息不匹配", 400)
        @Suppress("UNCHECKED_CAST") (Accounts.secret(u["userId"].toString())["trusted"] as MutableSet<String>) += r.str("deviceId")
        Accounts.login(r, u, "code")
    }
    Routes.post("$p/deviceAuth/appeal") { r ->
        Store.table("appeals") += rec("id" to Store.nextId(), "phone" to r.need("phone"), "realName" to r.str("realName"),
            "idCardNo" to r.str("idCardNo"), "content" to r.str("content"), "status" to "pending", "create_time" to timeStr()); null
    }
}
