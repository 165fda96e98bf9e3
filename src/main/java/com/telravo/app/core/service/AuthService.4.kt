package com.telravo.app.core.service

import com.telravo.app.api.AuthApi
import com.telravo.app.api.MineApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.push.PushManager
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.DeviceInfo
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import com.telravo.app.features.gift.GiftEffectPlayedSyncer
import com.telravo.app.features.gift.GiftResourceManager
import com.telravo.app.features.home.conversation.OfficialServiceStore
import com.telravo.app.features.mineservice.MineServicesManager
import com.telravo.app.features.notification.NotificationPollManager
import com.telravo.app.features.paynotice.PayNoticeManager
import com.telravo.app.features.report.ReportTeamManager

object AuthService {

    // ========== Register ==========

    /** 邮箱注册 */
    suspend fun registerByEmail(email: String, code: String, password: String): RegisterResult {
        return try {
            val result = AuthApi.registerByEmail(email, code, password, DeviceInfo.getDeviceId())
            // Only Success counts as registered; every other login state, including the bind and
            // device-auth prompts, becomes an error.
            when (val status = handleLoginResponse(result, email, AccountManager.LoginType.SMS_CODE)) {
                is LoginResult.Success -> RegisterResult.Success
                is LoginResult.Error -> RegisterResult.Error(status.message)
                is LoginResult.Banned -> RegisterResult.Error("该账号已被封禁，请联系客服")
                is LoginResult.NeedBindPhone -> RegisterResult.Error("注册失败，请重试")
                is LoginResult.NeedConfirmBind -> RegisterResult.Error("注册失败，请重试")
                is LoginResult.NeedDeviceAuth -> RegisterResult.Error("注册失败，请重试")
            }
        } catch (e: Exception) {
            RegisterResult.Error(friendlyLoginError(e))
        }
    }

    // ========== Account Switch ==========

    suspend fun switchAccount(accountId: String): LoginResult {
        val expiredTip = "该账号在别处登录，请重新登录"
        val account = AccountManager.getAccount(accountId) ?: return LoginResult.Error("账号不存在")
        val currentAccountId = AccountManager.getCurrentAccountId()

        // 已经是当前账号且 OpenIM 已登录（状态 3）→ 直接成功
        if (currentAccountId == accountId && OpenIMService.loginStatus() == 3) {
            return LoginResult.Success()
        }

        // 预检：业务 token 是否被拒绝
        val tokenRejected = isBusinessTokenRejected(account.token)
        if (tokenRejected) {
            return LoginResult.Error(expiredTip, true)
        }

        prepareForNewAccount()
        AccountManager.switchToAccount(accountId)
        if (!ensureServerUserId()) return LoginResult.Error("获取用户信息失败，请重试")
        // A profile fetch failure is only logged in debug builds and does not stop the switch.
        runCatching { MineApi.getInfo() }.onFailure { e ->
            if (AppConfig.App.debug) {
                println("🟡 [AuthService] " + "switchAccount getInfo 失败: ${e.message}")
            }
        }

        val imTokenStr = ensureImToken(forceRefresh = true)
        var imOk = false
        var needReauth = false
        if (imTokenStr.isNotEmpty()) {
            imOk = tryLoginOpenIM(imTokenStr)
        } else {
            // 没拿到 IM token 时，判断是否因业务 token 失效需要重新登录
            needReauth = isBusinessTokenRejected(AccountManager.getCurrentToken())
        }

        // needReauth can only be true when no IM token came back and the business token is
        // rejected; an IM login that fails with a token always reports the connection error.
        if (!imOk) {
            return LoginResult.Error(
                if (needReauth) expiredTip else "IM 服务连接失败，请重试",
                needReauth
            )
        }

        // These services start only after IM login succeeds; any earlier return leaves them
        // unstarted.
        GiftResourceManager.init()
        NotificationPollManager.start()
        ReportTeamManager.start()
        PayNoticeManager.start()
        AiRoleConversationManager.start()
        OfficialServiceStore.load()
        MineServicesManager.load()
        // Sync failures are swallowed so the events and push registration still run.
        runCatching { GiftEffectPlayedSyncer.syncFromServer() }
        AppEventBus.post(AppEvent.ProfileUpdated)
        AppEventBus.post(AppEvent.AccountChanged)
        PushManager.register()

        if (AppConfig.App.debug) {
            println("🟢 [AuthService] " + "switchAccount 成功 accountId=$accountId loginType=${account.loginType}")
        }
        return LoginResult.Success()
    }
}
