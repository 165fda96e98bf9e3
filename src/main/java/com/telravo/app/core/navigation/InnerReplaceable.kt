package com.telravo.app.core.navigation

import cafe.adriel.voyager.core.screen.Screen

/**
 * 容器页（如小程序容器）：[AppNavigator.replace] 落在它上面时，由容器原地替换其子页，而不是替换容器本身。
 */
interface InnerReplaceable {
    /** 原地替换子页；返回 false 时按普通 replace 处理。 */
    fun replaceInner(screen: Screen): Boolean
}
