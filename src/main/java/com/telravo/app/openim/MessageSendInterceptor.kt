/*
 * Runs a fixed chain of checks on an outgoing message and returns the first refusal, or a pass
 * when every check allows it. interceptDetail reads the cached system settings once, then applies
 * the sensitive-word, link, QR-code, custom-emoji, text-length and group-mute rules in that order,
 * stopping at the first failure. The group rules go through checkGroupConfig, which reads the
 * local group cache for the current account. Group notices skip every rule.
 */
package com.telravo.app.openim

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.SystemSettings
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.sensitive.SensitiveWordFilter
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.qrscan.decodeQrFromImage

import java.util.Locale

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 消息发送统一拦截器。
 * 发送消息前调用 [intercept] 或 [interceptDetail]。
 *
 * 拦截规则（按顺序）：
 * 1. 文本：敏感词
 * 2. 链接（allowSendLink）
 * 3. 图片：allowSendQrcode 控制是否允许发送含二维码图片
 * 4. 系统：allowCustomEmojiUpload 控制自定义表情发送
 * 5. 文本：系统字数上限（vipLimitEnabled+vipMessageMaxLength，非会员 500）
 * 6. 群配置：全员禁言（群 configSpeak=N 且非群主/管理）、个人禁言（memberSpeak=N） → 禁止
 *
 * 注意：群公告（GROUP_NOTICE）消息发送直接放行，不做任何校验。
 */
object MessageSendInterceptor {

    /**
     * 非会员文本消息长度上限
     */
    private const val NON_VIP_TEXT_MAX_LENGTH = 500

    private const val TAG = "MsgSendIntercept"

    /** 仅返回是否允许发送 */
    suspend fun intercept(context: MessageSendContext): Boolean = interceptDetail(context).allowed

    /**
     * 统一拦截入口，返回是否放行及未通过原因
     */
    suspend fun interceptDetail(context: MessageSendContext): Result {
        // The preview is cut to 50 characters and used only in the debug log lines below.
        val sceneInfo = "scene=${context.scene} textPreview=${context.textPreview?.take(50) ?: "-"}"

        // 0. 群公告：拦截直接放行，不做校验
        if (context.scene == MessageSendScene.GROUP_NOTICE) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe2 [$TAG] [intercept] GROUP_NOTICE 无条件放行 $sceneInfo")
            }
            return Result(allowed = true)
        }

        // If reading the cached settings throws, a default SystemSettings is used so the checks
        // still run.
        val settings = try {
            AppConfigApi.getCachedSystemSettings()
        } catch (_: Exception) {
            SystemSettings()
        }

        // 规则一：敏感词（仅对文本类内容检测）
        if (context.scene == MessageSendScene.TEXT) {
            // A null preview is checked as an empty string.
            val text = context.textPreview ?: ""
            val hit = checkSensitiveWord(text, settings)
            if (hit != null) {
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe1 [$TAG] [intercept] 敏感词拦截 word=$hit $sceneInfo")
                }
                return Result(allowed = false, reason = "消息包含违规内容，无法发送")
            }
        }

        // 规则二：链接发送开关（文本内容检测）
        if (!settings.allowSendLink && context.textPreview != null) {
            // Unlike the sensitive-word and length rules, the link rule applies to any scene that
            // carries a textPreview, not only TEXT.
            val text = context.textPreview ?: ""
            if (containsLink(text)) {
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe1 [$TAG] [intercept] 系统禁发链接 $sceneInfo")
                }
                return Result(allowed = false, reason = "系统已禁止发送链接")
            }
        }

        // 规则三：系统限制-是否允许发送二维码（allowSendQrcode）：图片检测是否包含二维码
        val imagePath = context.imagePath
        // Only IMAGE messages with a non-empty path are decoded. If decoding throws, the error is
        // logged and this rule lets the message through.
        if (!settings.allowSendQrcode && context.scene == MessageSendScene.IMAGE && !imagePath.isNullOrEmpty()) {
            try {
                val qrText = decodeQrFromImage(imagePath)
                if (!qrText.isNullOrBlank()) {
                    if (AppConfig.App.debug) {
                        println("\ud83d\udfe1 [$TAG] [intercept] 系统禁发二维码，图片包含二维码内容 $sceneInfo")
                    }
                    return Result(allowed = false, reason = "系统已禁止发送二维码图片")
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "二维码检测异常 path=$imagePath", e)
            }
        }

        // 自定义表情发送权限
        if (!settings.allowCustomEmojiUpload && context.scene == MessageSendScene.EMOJI_URL) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe1 [$TAG] [intercept] 系统禁止自定义表情 $sceneInfo")
            }
            return Result(allowed = false, reason = "系统已禁止发送自定义表情")
        }

        // 规则四：文本消息字数上限（非会员使用 500，会员使用 vipMessageMaxLength）
        if (context.scene == MessageSendScene.TEXT) {
            val text = context.textPreview ?: ""
            val isVip = AppConfigApi.isCurrentUserVip()
            // When vipLimitEnabled is false the limit is 0, so no length check runs. Otherwise a
            // non-VIP user sending 600 characters fails because 600 > 500. A VIP uses
            // vipMessageMaxLength, and a value of 0 or less means no limit.
            val effectiveMax = when {
                !settings.vipLimitEnabled -> 0
                isVip -> settings.vipMessageMaxLength
                else -> NON_VIP_TEXT_MAX_LENGTH
            }
            if (effectiveMax > 0 && text.length > effectiveMax) {
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe1 [$TAG] [intercept] 消息过长 ${text.length} > $effectiveMax isVip=$isVip vipLimitEnabled=${settings.vipLimitEnabled} $sceneInfo")
                }
                return Result(allowed = false, reason = "消息过长，最多发送${effectiveMax}个字符")
            }
        }

        // 规则五：群全员禁言/个人禁言（使用群配置缓存）
        if (context.groupID.isNotEmpty()) {
            // The "sg_" prefix is stripped before the cache lookup, so "sg_123" is looked up as
            // "123".
            val groupResult = checkGroupConfig(context.groupID.removePrefix("sg_"))
            if (!groupResult.allowed) {
                return groupResult
            }
        }

        if (AppConfig.App.debug) {
            println("\ud83d\udfe2 [$TAG] [intercept] 放行 $sceneInfo")
        }
        return Result(allowed = true)
    }

    /**
     * 使用 SensitiveWordFilter 检测敏感词
     */
    private fun checkSensitiveWord(text: String, settings: SystemSettings): String? =
        SensitiveWordFilter.findHit(text, settings)

    /**
     * 检测文本是否包含链接（http/https/ftp）
     */
    private fun containsLink(text: String): Boolean {
        val regex = Regex("""(https?|ftp)://[^\s]+""", RegexOption.IGNORE_CASE)
        return regex.containsMatchIn(text)
    }

    /**
     * 群全员禁言 / 个人禁言校验
     */
    private fun checkGroupConfig(rawGroupId: String): Result {
        // If the user ID cannot be read, or either ID is empty, the group rules are skipped and
        // the message is allowed.
        val currentUserId = try {
            AccountManager.currentServerUserId
        } catch (_: Exception) {
            ""
        }
        if (currentUserId.isEmpty() || rawGroupId.isEmpty()) return Result(allowed = true)

        // A cache read error or a missing group row both allow the message, so an uncached group
        // is never muted here.
        val groupCache = try {
            ChatDatabaseManager.getInstance().getGroupById(rawGroupId, currentUserId)
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe1 [$TAG] 读取群缓存失败 groupId=$rawGroupId err=${e.message}")
            }
            null
        } ?: return Result(allowed = true)

        val memberTypeLower = groupCache.memberType.lowercase(Locale.ROOT)
        // Roles are lowercased with Locale.ROOT so the match does not depend on the device
        // language.
        val isOwnerOrAdmin = memberTypeLower in listOf("master", "owner", "manager", "admin")

        // 全员禁言：configSpeak = "N" 且当前用户非群主/管理
        val allMuted = groupCache.configSpeak == "N" && !isOwnerOrAdmin
        // 个人禁言：memberSpeak = "N"
        val personalMuted = groupCache.memberSpeak == "N"

        // Full mute is checked first, so a personally muted member in a fully muted group gets the
        // full-mute reason. Owners and admins skip full mute, but personal mute still applies to
        // them.
        if (allMuted) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe1 [$TAG] [intercept] 群全员禁言 groupId=$rawGroupId")
            }
            return Result(allowed = false, reason = "全员禁言中，无法发送消息")
        }
        if (personalMuted) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe1 [$TAG] [intercept] 个人禁言 groupId=$rawGroupId userId=$currentUserId")
            }
            return Result(allowed = false, reason = "你已被禁言，无法发送消息")
        }

        return Result(allowed = true)
    }

    /**
     * reason stays empty when allowed is true. Refusals carry a user-facing message.
     */
    data class Result(val allowed: Boolean, val reason: String = "")
}
