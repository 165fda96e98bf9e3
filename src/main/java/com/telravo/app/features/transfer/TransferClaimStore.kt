package com.telravo.app.features.transfer

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager

/**
 * 转账领取状态本地持久化存储（与红包领取记录同一思路）。
 *
 * Key：`tf_claim_{uid}_{transferId}`，值为 `状态,金额`。
 * 状态：0 待领取、1 已领取、2 已失效（与 TransferApi.batchStatus 的取值一致）。
 */
object TransferClaimStore {
    const val PENDING = 0
    const val CLAIMED = 1
    const val EXPIRED = 2

    private const val KEY_PREFIX = "tf_claim_"

    private fun key(transferId: Long): String =
        "$KEY_PREFIX${AccountManager.getCurrentServerUserId().ifBlank { "0" }}_$transferId"

    /** 本地记录的状态，没有记录返回 null。 */
    fun getStatus(transferId: Long): Int? =
        SettingsManager.get(key(transferId), "").substringBefore(',').toIntOrNull()

    fun getAmount(transferId: Long): Long =
        SettingsManager.get(key(transferId), "").substringAfter(',', "").toLongOrNull() ?: 0L

    fun markClaimed(transferId: Long, amount: Long = getAmount(transferId)) = put(transferId, CLAIMED, amount)

    fun markExpired(transferId: Long) = put(transferId, EXPIRED, getAmount(transferId))

    fun markPending(transferId: Long) = put(transferId, PENDING, getAmount(transferId))

    private fun put(transferId: Long, status: Int, amount: Long) {
        if (transferId <= 0L) return
        SettingsManager.put(key(transferId), "$status,$amount")
    }
}
