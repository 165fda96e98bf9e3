package com.telravo.app.core.service

import com.telravo.app.api.model.AuthModel02
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.push.PushManager
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import com.telravo.app.features.gift.GiftEffectPlayedSyncer
import com.telravo.app.features.gift.GiftResourceManager
import com.telravo.app.features.home.conversation.OfficialServiceStore
import com.telravo.app.features.mineservice.MineServicesManager
import com.telravo.app.features.notification.NotificationPollManager
import com.telravo.app.features.paynotice.PayNoticeManager
import com.telravo.app.features.report.ReportTeamManager
import kotlinx.coroutines.delay

object AuthService {

    private suspend fun handleLoginResponse(
        resp: AuthModel02,
        accountIdOrPhone: String,
        loginType: AccountManager.LoginType,
        userIdentifier: String = "",  // 登录用户标识（手机号或账号）
    ): LoginResult {
        // Checked before the token, so a banned login stores nothing.
        if (resp.isBanned) {
            return LoginResult.Banned
        }
        if (resp.token.isEmpty()) {
            return LoginResult.Error("服务端未返回有效 Token，请重试")
        }

        // 密码登录 / 验证码登录：使用手机号作为账号主键，实现多端同账号
        // 其他登录方式：直接使用传入的 accountIdOrPhone
        val (accountId, phone) = when (loginType) {
            AccountManager.LoginType.PASSWORD,
            AccountManager.LoginType.SMS_CODE -> {
                val pid = AccountManager.phoneAccountId(accountIdOrPhone)
                // Phone is kept only for these two types; other login types store an empty phone.
                pid to accountIdOrPhone
            }
            else -> accountIdOrPhone to ""
        }

        // 保存账号（初步存储）
        AccountManager.saveAccount(
            accountId = accountId,
            token = resp.token,
            shopToken = resp.shopToken,
            loginType = loginType,
            phone = phone,
            userIdentifier = userIdentifier,
        )

        // 懒加载初始化 OpenIM SDK
        OpenIMService.ensureBooted()

        // 确保 IM token 可用
        AppLogger.d("\uD83D\uDFE2 [AuthService] \u2192 \u83B7\u53D6 IM Token...")

        // 先获取 serverUserId（后续合并账号需要）
        val humanExtracted = ensureServerUserId()
        // Without a server user id, accounts cannot be merged, so all stored account data is
        // cleared.
        if (!humanExtracted) {
            AccountManager.clearAll()
            return LoginResult.Error("获取用户信息失败，请重试")
        }

        // 根据 serverUserId 合并账号
        AccountManager.mergeAccountsByServerUserId()

        // 合并后可能账号 ID 变了，获取最新的
        var idAfterMerge = AccountManager.getCurrentAccountId() ?: accountId

        val imToken = ensureImToken()
        if (imToken.isNotEmpty()) {
            val imOk = tryLoginOpenIM(imToken)
            if (!imOk) {
                return LoginResult.Error("IM 服务连接失败，请重试")
            }
        } else {
            // IM token 首次获取失败，执行彻底退出清理后重试
            AppLogger.w("\uD83D\uDFE1 [AuthService] IM Token 首次获取失败，执行彻底退出清理后重试")
            // Read before cleanup, which gets this server user id while the stored account may be
            // wiped.
            val oldServerUserId = AccountManager.getCurrentServerUserId()
            doCleanupForLoginRetry(idAfterMerge, oldServerUserId)

            // 重新保存账号
            AccountManager.saveAccount(
                accountId = idAfterMerge,
                token = resp.token,
                shopToken = resp.shopToken,
                loginType = loginType,
                phone = phone,
                userIdentifier = userIdentifier,
            )
            // 退出清理后重新获取 serverUserId
            val userExtracted2 = ensureServerUserId()
            if (!userExtracted2) {
                AccountManager.clearAll()
                return LoginResult.Error("获取用户信息失败，请重试")
            }
            AccountManager.mergeAccountsByServerUserId()
            // Merging can switch the current account; fall back to the id already held if none is
            // current.
            idAfterMerge = AccountManager.getCurrentAccountId() ?: idAfterMerge
            // 延迟 2 秒后强制刷新 IM token 重试
            delay(2000)
            val retryImToken = ensureImToken(forceRefresh = true)
            if (retryImToken.isEmpty()) {
                AccountManager.clearAll()
                return LoginResult.Error("IM 服务连接失败，请重试")
            }
            val retryImOk = tryLoginOpenIM(retryImToken)
            if (!retryImOk) {
                AccountManager.clearAll()
                return LoginResult.Error("IM 服务连接失败，请重试")
            }
        }

        // 启动登录后的各项后台服务并加载数据
        GiftResourceManager.init()
        // Background services start only once IM login has succeeded on either path.
        NotificationPollManager.start()
        ReportTeamManager.start()
        PayNoticeManager.start()
        AiRoleConversationManager.start()
        OfficialServiceStore.load()
        MineServicesManager.load()

        // ── 从服务器同步礼物特效播放状态 ──
        // 失败不影响登录流程
        runCatching {
            GiftEffectPlayedSyncer.syncFromServer()
        }

        // 通知账号已变更
        AppEventBus.post(AppEvent.AccountChanged)

        // 推送注册
        PushManager.register()

        return LoginResult.Success(
            appealApproved = resp.appealApproved,
            profileCompleted = resp.profileCompleted,
            setupRequired = resp.setupRequired,
        )
    }

}
