/*
 * Reads the teen-mode flag from SettingsManager under teen_mode_enabled, treating a missing value
 * as off, and builds the block message for sensitive actions named by the ACTION_ constants.
 */
package com.telravo.app.core.teen

import com.telravo.app.core.storage.SettingsManager

/**
 * 青少年模式防护：开启后禁止发红包/转账/充值等敏感操作。
 */
object TeenModeGuard {

    const val KEY_TEEN_MODE = "teen_mode_enabled"

    fun isEnabled(): Boolean = SettingsManager.get(KEY_TEEN_MODE, false)

    /** 青少年模式下是否禁止敏感操作 */
    fun isBlocked(): Boolean = isEnabled()

    /**
     * The action text is inserted as is, e.g. ACTION_TRANSFER gives 青少年模式下暂不支持转账.
     */
    fun blockMessage(action: String = "充值"): String = "青少年模式下暂不支持${action}"

    /** 常用敏感操作名称 */
    const val ACTION_RED_PACKET = "发红包"
    const val ACTION_TRANSFER = "转账"
    const val ACTION_REWARD = "打赏"
    const val ACTION_GIFT = "赠送礼物"
    const val ACTION_RECHARGE = "充值"
    const val ACTION_GROUP_BUY_PURCHASE = "购买团购套餐"
    const val ACTION_GROUP_EXPANSION = "群扩容"
    const val ACTION_SHOP_PURCHASE = "购买商品"
}
