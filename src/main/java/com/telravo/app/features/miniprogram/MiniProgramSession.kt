/*
 * Holds app-wide Compose state for the open mini program, its top-bar menu flag and the page-level
 * menu actions. Both enter and exit close the menu and drop the actions and their owner, so a
 * newly entered or closed program never shows the previous page's actions.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/// 已打开的小程序会话。
object MiniProgramSession {

    private val _active = mutableStateOf<MiniProgramEntry?>(null)
    val active: State<MiniProgramEntry?> = _active

    private val _menuOpen = mutableStateOf(false)
    val menuOpen: State<Boolean> = _menuOpen

    /// 各小程序根页面注册到顶栏"..."下拉里的页面级操作。
    /// 与 active 分离：页面级的增删只动 actions，不影响"当前打开哪个小程序"。
    private val _pageActions = mutableStateOf<List<MiniProgramMenuAction>>(emptyList())
    val pageActions: State<List<MiniProgramMenuAction>> = _pageActions

    // 注册这次 actions 的根页面（token）。clearPageActions 只有 owner 匹配才清，
    // 其他页面离开时不会把当前注册者的操作清掉。
    private var actionsOwner: Any? = null

    /// 注册页面级操作，并记录 owner。
    fun setPageActions(owner: Any, actions: List<MiniProgramMenuAction>) {
        // A later call replaces the owner, so the earlier page's clearPageActions then returns
        // without clearing anything.
        actionsOwner = owner
        _pageActions.value = actions
    }

    /// 清空页面级操作——仅当 owner 仍是注册者；否则 no-op。
    fun clearPageActions(owner: Any) {
        // The comparison is by identity, so a distinct but equal token is not treated as the
        // owner.
        if (actionsOwner !== owner) return
        actionsOwner = null
        _pageActions.value = emptyList()
    }

    fun enter(entry: MiniProgramEntry) {
        _active.value = entry
        _menuOpen.value = false
        actionsOwner = null
        _pageActions.value = emptyList()
    }

    fun exit() {
        _active.value = null
        _menuOpen.value = false
        actionsOwner = null
        _pageActions.value = emptyList()
    }

    fun openMenu() {
        if (_active.value == null) return
        _menuOpen.value = true
    }

    fun closeMenu() {
        _menuOpen.value = false
    }
}
