/*
 * Draws a translucent pill on mini-program pages, with a three-dot button that opens the shared
 * menu and a close button that runs onExit, and hosts that menu as a bottom sheet. Menu state
 * lives in MiniProgramSession, which holds the active program, the open flag and the page actions.
 * MiniProgramMenuActions lets the top screen push its own entries there under a per-composition
 * owner token, and MiniProgramMenuHost reads them back. A chosen menu item is stored first and
 * runs only after the sheet's onDismiss has called closeMenu.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.shop.components.clickableNoRipple

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.Home
import io.github.rabehx.iconsax.outline.Logout
import io.github.rabehx.iconsax.outline.Refresh

// 右上角胶囊 + 极简菜单。在小程序页（chrome 非空）渲染；关闭按钮默认退出当前小程序（popUntilRoot）。

// 胶囊皮：半透明白 + 极淡描边
private val CapsuleBg = Color.White.copy(alpha = 0.60f)
/**
 * ARGB translucent black, shared by the capsule border and the divider between its two halves.
 */
private val CapsuleStroke = Color(0x33000000)
private val CapsuleInk = Color(0xE6000000)
/**
 * Corners use half this height (16dp), so both ends of the capsule are fully round.
 */
private val CapsuleHeight = 32.dp

/**
 * Returns without emitting anything when LocalMiniProgramChrome is null. By default, exit pops the
 * whole stack back to the root with no confirmation.
 */
@Composable
fun MiniProgramCapsule(
    modifier: Modifier = Modifier,
    onExit: () -> Unit = { AppNavigator.popUntilRoot() },
) {
    // 只有小程序页才渲染（chrome 为空时不占位）
    LocalMiniProgramChrome.current ?: return
    // Padding comes before width, so the 4dp gap sits outside the fixed 87dp pill. Each weighted
    // half gets (87 - 0.5) / 2 = 43.25dp. Clip comes before background so the fill is rounded.
    Row(
        modifier = modifier
            .padding(end = 4.dp)
            .width(87.dp)
            .height(CapsuleHeight)
            .clip(RoundedCornerShape(CapsuleHeight / 2))
            .background(CapsuleBg)
            .border(0.5.dp, CapsuleStroke, RoundedCornerShape(CapsuleHeight / 2)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 三点 → 主菜单
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickableNoRipple { MiniProgramSession.openMenu() },
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spacer is added only when idx > 0, so gaps appear between dots only: 3 × 3dp
                // + 2 × 2.5dp = 14dp of content.
                repeat(3) { idx ->
                    if (idx > 0) Spacer(Modifier.width(2.5.dp))
                    Box(Modifier.size(3.dp).clip(CircleShape).background(CapsuleInk))
                }
            }
        }
        // 中间分隔线
        Box(
            Modifier
                .width(0.5.dp)
                .height(20.dp)
                .background(CapsuleStroke),
        )
        // 关闭 → 退出当前小程序（无确认弹窗）
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickableNoRipple(onClick = onExit),
            contentAlignment = Alignment.Center,
        ) {
            // A 15dp ring with a 1.5dp stroke around a centred 5dp dot forms the close glyph.
            Box(
                modifier = Modifier
                    .size(15.dp)
                    .border(1.5.dp, CapsuleInk, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(5.dp).clip(CircleShape).background(CapsuleInk))
            }
        }
    }
}

/**
 * Default label and icon tint for menu rows; it is internal rather than private, unlike the other
 * colours.
 */
internal val MenuInk = Color(0xFF1F2937)
private val MenuDangerInk = Color(0xFFE92817)
private val MenuRowBg = Color.White

/**
 * 全局小程序菜单层：菜单打开时以底部弹层列出页面注册的菜单项，以及“返回上一页”“回到首页”。
 */
@Composable
fun MiniProgramMenuHost() {
    // Nothing is shown unless a mini program is active and the menu flag is set.
    val active = MiniProgramSession.active.value ?: return
    val open = MiniProgramSession.menuOpen.value
    if (!open) return
    // 选中项延迟到弹层关闭时再执行。
    val pendingAction = remember(active.id) { mutableStateOf<(() -> Unit)?>(null) }
    val pageActions = MiniProgramSession.pageActions.value
    // onDismiss closes the menu first, then takes the pending action and clears it before invoking
    // it. As a result the action runs at most once, after the sheet is gone.
    AppBottomSheet(
        title = active.name,
        onDismiss = {
            MiniProgramSession.closeMenu()
            val action = pendingAction.value
            pendingAction.value = null
            action?.invoke()
        },
    ) { dismiss ->
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            // Rows keep the order of the session's list. A danger action gets the red tint and the
            // Logout icon; any other action gets MenuInk and Refresh.
            pageActions.forEach { action ->
                val actionTint = if (action.danger) MenuDangerInk else MenuInk
                // Clicking only records action.onClick and dismisses the sheet; the action itself
                // runs later in onDismiss.
                MenuRow(
                    label = action.label,
                    icon = {
                        Icon(
                            imageVector = if (action.danger) Iconsax.Outline.Logout else Iconsax.Outline.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = actionTint,
                        )
                    },
                    onClick = { pendingAction.value = action.onClick; dismiss() },
                    labelColor = actionTint,
                )
                Spacer(Modifier.height(8.dp))
            }
            // Built-in rows always follow the page's own entries. "Back" pops one screen, and
            // "Home" pops to the root.
            MenuRow(
                label = "返回上一页",
                icon = { Icon(imageVector = Iconsax.Outline.ArrowLeft, contentDescription = null, modifier = Modifier.size(20.dp), tint = MenuInk) },
                onClick = { pendingAction.value = { AppNavigator.pop() }; dismiss() },
            )
            Spacer(Modifier.height(8.dp))
            MenuRow(
                label = "回到首页",
                icon = { Icon(imageVector = Iconsax.Outline.Home, contentDescription = null, modifier = Modifier.size(20.dp), tint = MenuInk) },
                onClick = { pendingAction.value = { AppNavigator.popUntilRoot() }; dismiss() },
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

// 页面经 @Composable 注册额外菜单项，由 MiniProgramMenuHost 渲染为普通菜单行。
// 仅在栈顶页面注册；离开组合或 key 变化时经 onDispose 清理。
@Composable
fun MiniProgramMenuActions(vararg actions: MiniProgramMenuAction) {
    // Only the top screen may publish entries, so a screen buried in the stack does not override
    // the visible page's menu.
    val isTopScreen = LocalIsTopScreen.current
    // 稳定 owner token：用引用身份标识本页注册的菜单项。
    val owner = remember { Any() }
    // rememberUpdatedState 让注册体里总是读最新 actions。
    val latestActions = rememberUpdatedState(actions.toList())
    // The effect reruns only when isTopScreen or owner changes; SideEffect pushes the latest list
    // after every recomposition while on top. Losing top position disposes it and clears this
    // page's entries; regaining it registers again.
    DisposableEffect(isTopScreen, owner) {
        if (isTopScreen) {
            // Registers as soon as the page becomes top, before any later recomposition.
            MiniProgramSession.setPageActions(owner, latestActions.value)
        }
        onDispose {
            // Runs when the page leaves composition or isTopScreen changes, removing entries
            // registered under this owner.
            MiniProgramSession.clearPageActions(owner)
        }
    }
    // Runs after every successful recomposition, so changed actions reach the session without
    // restarting the DisposableEffect.
    SideEffect {
        if (isTopScreen) {
            MiniProgramSession.setPageActions(owner, latestActions.value)
        }
    }
}

/**
 * A 52dp row with 12dp rounded corners: the icon, a 12dp gap, then a 15sp medium-weight label.
 */
@Composable
private fun MenuRow(
    label: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    labelColor: Color = MenuInk,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MenuRowBg)
            .clickableNoRipple(onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            color = labelColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
