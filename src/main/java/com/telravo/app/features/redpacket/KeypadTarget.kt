package com.telravo.app.features.redpacket

/** 键盘输入目标：金额 / 红包个数 */
enum class KeypadTarget { AMOUNT, COUNT }
