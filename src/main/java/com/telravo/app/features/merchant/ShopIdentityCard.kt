package com.telravo.app.features.merchant

/**
 * 共享身份卡片配置（商家端子 Screen 各自填充状态）。
 */
internal class ShopIdentityCard(
    val badge: String,
    val tone: StatusTone,
    /** 点击身份卡的回调；可为 null。 */
    val onClick: (() -> Unit)?,
    /** 卡片提示；为 null 时不显示。 */
    val notice: CardNotice? = null,
)
