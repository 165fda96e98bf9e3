/*
 * Gives non-composable code a handle on the root Voyager navigator. Once init stores it, each
 * navigation call goes straight to it, and each one silently does nothing while it is still null,
 * except current(), which throws. The stack snapshot from onItemsChanged is used only by
 * topScreen.
 */
package com.telravo.app.core.navigation

import android.os.Handler
import android.os.Looper
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.core.config.AppConfig

/**
 * 全局导航入口：包装根 Voyager [Navigator]，供 ScreenModel 等非组合代码跳转页面。
 * 根 Navigator 组合时调用 [init]，栈变化时调用 [onItemsChanged]。
 */
object AppNavigator {

    /**
     * Held strongly by this singleton until init is called again with another navigator.
     */
    private var navigator: Navigator? = null

    /** 最近一次同步到的页面栈 */
    private var items: List<Screen> = emptyList()

    /**
     * Bound to the main looper, so replaceAllSafe can post its work here from any thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun init(navigator: Navigator) {
        this.navigator = navigator
    }

    fun onItemsChanged(items: List<Screen>) {
        // Copied with toList, so later changes to the caller's list do not alter the snapshot.
        this.items = items.toList()
    }

    /** 根 Navigator；未 [init] 前调用会抛出。 */
    fun current(): Navigator = checkNotNull(navigator) { "AppNavigator 未初始化" }

    /**
     * Prefers the live navigator's top; the snapshot is read only when no navigator has been
     * stored.
     */
    fun topScreen(): Screen? = navigator?.lastItemOrNull ?: items.lastOrNull()

    /** 顶层页是否为可原地替换子页的容器 */
    fun isInsideInnerContainer(): Boolean = topScreen() is InnerReplaceable

    fun push(screen: Screen) {
        navigator?.push(screen)
    }

    /** 返回上一页；已在根页时不动并返回 false。 */
    fun pop(): Boolean = navigator?.pop() ?: false

    fun popUntilRoot() {
        navigator?.popUntilRoot()
    }

    /** 替换顶层页；顶层是 [InnerReplaceable] 容器时由容器替换其子页。 */
    fun replace(screen: Screen) {
        val nav = navigator ?: return
        val top = nav.lastItemOrNull
        // If the container returns false, the whole top screen is replaced on the next line
        // instead.
        if (top is InnerReplaceable && top.replaceInner(screen)) return
        nav.replace(screen)
    }

    fun replaceAll(screen: Screen) {
        navigator?.replaceAll(screen)
    }

    /**
     * 任意线程可调用的 [replaceAll]：切到主线程执行，Navigator 未就绪或替换失败时只记日志。
     */
    fun replaceAllSafe(screen: Screen) {
        val action = {
            runCatching { current().replaceAll(screen) }.onFailure {
                if (AppConfig.App.debug) println("🟡 [AppNavigator] replaceAllSafe 失败: ${it.message}")
            }
            Unit
        }
        // Runs inline when already on the main thread, so that caller sees the new stack on
        // return; from other threads it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
