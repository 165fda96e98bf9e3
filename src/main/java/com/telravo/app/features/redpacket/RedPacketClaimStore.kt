package com.telravo.app.features.redpacket

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.currentTimeMillis
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 红包领取状态本地持久化存储
 *
 * 领取状态写入本地 KV（SettingsManager），
 * 后续该红包再被打开时可读取本地记录。
 *
 * ## Key 设计
 * `rp_claim_{uid}_{scene}_{redPacketId}`
 * - uid：当前登录用户 ID（为空时使用 "0"）
 * - scene：群聊(g) / 单聊(s)；查询时 isGroup 为 null 则先查 g 再查 s
 */
object RedPacketClaimStore {

    /** 领取状态常量 */
    object Status {
        /** 已领取 */
        const val CLAIMED = 1
        /** 已领完（名额耗尽） */
        const val EXHAUSTED = 2
        /** 已过期 */
        const val EXPIRED = 3
        /** 已退款 */
        const val REFUNDED = 4
        /** @deprecated 使用 EXHAUSTED 替代，保留兼容 */
        @Deprecated("Use EXHAUSTED instead", ReplaceWith("EXHAUSTED"))
        const val FINISHED = 2
    }

    private const val KEY_PREFIX = "rp_claim_"

    /**
     * Unknown fields are ignored and defaults are always encoded, so amount and updatedAt are
     * stored even when they are 0.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
    }

    /**
     * 领取记录数据类
     * @param redPacketId 红包 ID
     * @param status 领取状态（CLAIMED / EXHAUSTED / EXPIRED / REFUNDED）
     * @param amount 领取金额
     * @param updatedAt 最近一次状态更新时间戳（毫秒）
     */
    @Serializable
    data class ClaimRecord(
        val redPacketId: Long,
        val status: Int,
        val amount: Long = 0L,
        val updatedAt: Long = 0L,
    )

    /**
     * A blank user ID maps to "0", so every session without a server user ID reads and writes the
     * same set of records.
     */
    private fun currentUid(): String =
        AccountManager.getCurrentServerUserId().ifBlank { "0" }

    private fun key(redPacketId: Long, isGroup: Boolean): String {
        val scene = if (isGroup) "g" else "s"
        // For example, user "123", group chat, red packet 42 gives the key "rp_claim_123_g_42".
        return "$KEY_PREFIX${currentUid()}_${scene}_$redPacketId"
    }

    private fun keys(redPacketId: Long, isGroup: Boolean?): List<String> {
        // The group key comes first, so when both exist the group record hides the single-chat
        // one.
        if (isGroup == null) {
            // isGroup 不确定时，先按群聊查，再按单聊查
            return listOf(key(redPacketId, true), key(redPacketId, false))
        }
        return listOf(key(redPacketId, isGroup))
    }

    /**
     * 读取该红包的本地领取记录
     *
     * @param redPacketId 红包 ID
     * @param isGroup 是否群聊；null 时双 key 都尝试
     */
    fun get(redPacketId: Long, isGroup: Boolean? = null): ClaimRecord? {
        // Non-positive IDs are never stored by put, so the lookup is skipped.
        if (redPacketId <= 0) return null
        // The first key with a non-empty value that decodes wins. A value that fails to decode is
        // skipped and the next key is tried.
        for (k in keys(redPacketId, isGroup)) {
            try {
                val raw = SettingsManager.get(k, "")
                if (raw.isNotEmpty()) {
                    return json.decodeFromString<ClaimRecord>(raw)
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [RPClaimStore] 读取失败 redPacketId=$redPacketId: ${e.message}")
                }
            }
        }
        // Returns null when no key has data or every stored value fails to decode.
        return null
    }

    /**
     * 该红包是否已领取（本地记录 status=CLAIMED）
     *
     * @param redPacketId 红包 ID
     * @param isGroup 是否群聊；null 时双 key 都尝试
     */
    fun isClaimed(redPacketId: Long, isGroup: Boolean? = null): Boolean =
        get(redPacketId, isGroup)?.status == Status.CLAIMED

    /**
     * 该红包是否已领完（status=EXHAUSTED）
     *
     * @param redPacketId 红包 ID
     * @param isGroup 是否群聊；null 时双 key 都尝试
     */
    fun isExhausted(redPacketId: Long, isGroup: Boolean? = null): Boolean =
        get(redPacketId, isGroup)?.status == Status.EXHAUSTED

    /**
     * 该红包是否已退款（status=REFUNDED）
     *
     * @param redPacketId 红包 ID
     * @param isGroup 是否群聊；null 时双 key 都尝试
     */
    fun isRefunded(redPacketId: Long, isGroup: Boolean? = null): Boolean =
        get(redPacketId, isGroup)?.status == Status.REFUNDED

    /** @deprecated 使用 isExhausted 替代，保留兼容 */
    @Deprecated("Use isExhausted instead", ReplaceWith("isExhausted(redPacketId, isGroup)"))
    fun isFinished(redPacketId: Long, isGroup: Boolean? = null): Boolean =
        isExhausted(redPacketId, isGroup)

    /**
     * 该红包是否已过期（status=EXPIRED）
     *
     * @param redPacketId 红包 ID
     * @param isGroup 是否群聊；null 时双 key 都尝试
     */
    fun isExpired(redPacketId: Long, isGroup: Boolean? = null): Boolean =
        get(redPacketId, isGroup)?.status == Status.EXPIRED

    /**
     * 写入/覆盖本地领取记录
     *
     * 写入时按 record.redPacketId 计算 key；redPacketId <= 0 时忽略。
     */
    fun put(record: ClaimRecord, isGroup: Boolean = true) {
        // Non-positive IDs are dropped without any signal, so a later get for that ID returns
        // null.
        if (record.redPacketId <= 0) return
        // Encode and storage failures are swallowed, and the caller cannot tell whether the write
        // happened.
        try {
            val raw = json.encodeToString(record)
            // This writes only one scene key and replaces any earlier status there. The other
            // scene's key is left as it was.
            SettingsManager.put(key(record.redPacketId, isGroup), raw)
            if (AppConfig.App.debug) {
                println("🟢 [RPClaimStore] 写入 redPacketId=${record.redPacketId} isGroup=$isGroup status=${record.status} amount=${record.amount}")
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [RPClaimStore] 写入失败: ${e.message}")
            }
        }
    }

    /**
     * 快捷方法：将红包标记为已领取
     *
     * @param redPacketId 红包 ID
     * @param amount 领取金额
     * @param isGroup 是否群聊
     */
    fun markClaimed(redPacketId: Long, amount: Long, isGroup: Boolean = true) {
        // updatedAt is the device time when this is called, not the claim time.
        put(
            ClaimRecord(
                redPacketId = redPacketId,
                status = Status.CLAIMED,
                amount = amount,
                updatedAt = currentTimeMillis(),
            ),
            isGroup = isGroup,
        )
    }

    /**
     * 快捷方法：将红包标记为已领完
     *
     * @param redPacketId 红包 ID
     * @param isGroup 是否群聊
     */
    fun markExhausted(redPacketId: Long, isGroup: Boolean = true) {
        // amount keeps its default of 0, so it replaces any amount stored earlier under this key.
        put(
            ClaimRecord(
                redPacketId = redPacketId,
                status = Status.EXHAUSTED,
                updatedAt = currentTimeMillis(),
            ),
            isGroup = isGroup,
        )
    }

    /**
     * 快捷方法：将红包标记为已退款
     *
     * @param redPacketId 红包 ID
     * @param isGroup 是否群聊
     */
    fun markRefunded(redPacketId: Long, isGroup: Boolean = true) {
        put(
            ClaimRecord(
                redPacketId = redPacketId,
                status = Status.REFUNDED,
                updatedAt = currentTimeMillis(),
            ),
            isGroup = isGroup,
        )
    }

    /** @deprecated 使用 markExhausted 替代，保留兼容 */
    @Deprecated("Use markExhausted instead", ReplaceWith("markExhausted(redPacketId, isGroup)"))
    fun markFinished(redPacketId: Long, isGroup: Boolean = true) =
        markExhausted(redPacketId, isGroup)

    /**
     * 快捷方法：将红包标记为已过期
     *
     * @param redPacketId 红包 ID
     * @param isGroup 是否群聊
     */
    fun markExpired(redPacketId: Long, isGroup: Boolean = true) {
        put(
            ClaimRecord(
                redPacketId = redPacketId,
                status = Status.EXPIRED,
                updatedAt = currentTimeMillis(),
            ),
            isGroup = isGroup,
        )
    }
}
