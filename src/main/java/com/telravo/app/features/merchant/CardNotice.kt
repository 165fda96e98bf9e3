package com.telravo.app.features.merchant

/** 状态卡上的一段提示，可选一个点击动作。 */
internal class CardNotice(
    val title: String,
    val message: String,
    val actionText: String = "",
    val action: (() -> Unit)? = null,
    val primary: Boolean = false,
)
