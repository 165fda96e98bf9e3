package com.telravo.app.features.miniprogram

/** 小程序菜单中的操作项。 */
class MiniProgramMenuAction(
    val label: String,
    val onClick: () -> Unit,
    val danger: Boolean = false,
)
