/*
 * Drives the confirmation screen for a PC login started by a QR scan. It moves through the states
 * Notifying, Scanned, Confirming, Success and Error. On entry it calls AuthApi.notifyQrScan with
 * the token. Confirming calls AuthApi.loginScan, and on success the screen shows a toast and pops
 * itself after 800 ms. A single `state` variable inside Content picks the icon styling and the
 * button group. Each Error carries the stage that failed, so retry repeats only that call. The
 * private composables below draw the parts of the page, and ActionButton is shared by the confirm
 * and retry buttons.
 */
package com.telravo.app.features.qrscan

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.AuthApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.Location
import io.github.rabehx.iconsax.outline.Monitor
import io.github.rabehx.iconsax.outline.SecuritySafe

/**
 * PC 端扫码授权确认页
 *
 * 使用 2 个 API：
 * 1. notifyQrScan(token) → 通知 PC → 已扫码
 * 2. loginScan(token)    → PC 端登录 → 已确认并登录
 *
 * 布局：
 * - 顶部导航
 * - 电脑图标
 * - 状态文本（带动画过渡）
 * - 设备信息（归属地 + 计算机名，可选）
 * - 操作按钮区
 * - 安全提示（bottom）
 */

// ── 主页面 ──────────────────────────────────
data class PcLoginConfirmScreen(
    val token: String,
    val city: String = "",
    val computerName: String = "",
) : Screen {

    /**
     * Content owns the only mutable state of the screen. Every transition is a plain assignment to
     * `state`, which recomposes the icon, the `when` button area and the back-button check
     * together.
     */
    @Composable
    override fun Content() {
        // The scope is tied to this composition, so a coroutine started from a click handler is
        // cancelled once Content leaves composition.
        val scope = rememberCoroutineScope()

        // The state starts as Notifying, so the spinner and cancel link appear on the first frame,
        // before the LaunchedEffect below has run.
        var state by remember { mutableStateOf<ConfirmState>(ConfirmState.Notifying) }

        // 页面加载立即 notify
        LaunchedEffect(Unit) {
            // With the key Unit, this block runs once each time Content enters composition, not on
            // recompositions, so notifyQrScan is not repeated when the state changes.
            state = ConfirmState.Notifying
            // The `success` flag picks the branch. On success, nickname and portrait are copied
            // into Scanned; on failure, the message goes into Error.
            val result = AuthApi.notifyQrScan(token)
            if (result.success) {
                state = ConfirmState.Scanned(
                    nickname = result.nickname,
                    portrait = result.portrait,
                )
            } else {
                // Tagging the error as NOTIFY makes the Error branch show "重新连接", and that button
                // repeats notifyQrScan rather than loginScan.
                state = ConfirmState.Error(result.message, ErrorStage.NOTIFY)
            }
        }

        MaterialTheme {
            // The Box uses TopStart, so TopBar and the Column are stacked from the same top edge.
            // The Column therefore opens with a spacer that clears the bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.Colors.backgroundWhite)
                    .statusBarsPadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                // ── 顶部导航 ──────
                TopBar(onBack = {
                    if (state !is ConfirmState.Success) {
                        // Back is ignored in Success, so the only way off the screen is the
                        // delayed pop in the login coroutine.
                        AppNavigator.pop()
                    }
                })

                // ── 主内容区 ──────────────────────
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // 56 dp clears the overlaid top bar, which is a 52 dp row plus a 1 dp divider
                    // (53 dp), leaving 3 dp of gap.
                    Spacer(Modifier.height(56.dp))

                    // ── 电脑图标 ──────────────────
                    PcIconCircle(isSuccess = state is ConfirmState.Success)

                    Spacer(Modifier.height(22.dp))

                    // ── 状态文本（带动画） ────────
                    AnimatedContent(
                        targetState = state,
                        transitionSpec = {
                            fadeIn(tween(300)) togetherWith
                                    fadeOut(tween(200)) using SizeTransform(clip = false)
                        },
                        label = "statusTransition",
                    ) { s ->
                    }

                    // ── 设备信息卡片（可选，归属地/计算机名） ──
                    if (city.isNotEmpty() || computerName.isNotEmpty()) {
                        // This spacer sits inside the condition, so there is no extra 24 dp gap
                        // when the card is hidden.
                        Spacer(Modifier.height(24.dp))
                        // The card hides each empty row itself. This outer check only skips the
                        // whole card when both city and computerName are empty.
                        DeviceInfoCard(city = city, computerName = computerName)
                    }

                    Spacer(Modifier.height(32.dp))

                    // ── 操作按钮区 ────────────────
                    when (val s = state) {
                        is ConfirmState.Notifying -> {
                            // Notifying and Confirming render the same spinner and cancel link, so
                            // the user cannot trigger a second request while one is running.
                            LoadingIndicator()
                            Spacer(Modifier.height(20.dp))
                            CancelButton()
                        }

                        is ConfirmState.Scanned -> {
                            // The handler sets Confirming before launching. The button is then
                            // replaced by the spinner on the next recomposition, so each shown
                            // button can start only one loginScan.
                            ConfirmLoginButton(onClick = {
                                state = ConfirmState.Confirming
                                scope.launch {
                                    // On success, the state first becomes Success, which hides the
                                    // buttons and turns the icon to its success palette. The icon
                                    // scale animates from 1.0 to 1.08 over 400 ms, which finishes
                                    // inside the 800 ms wait. Only then are the toast and the pop
                                    // run.
                                    val result = AuthApi.loginScan(token)
                                    if (result.success) {
                                        state = ConfirmState.Success(result.message)
                                        delay(800)
                                        AppToast.show(result.message)
                                        AppNavigator.pop()
                                    } else {
                                        // The CONFIRM stage makes the retry button read "重新确认" and
                                        // call loginScan again with the same token.
                                        state = ConfirmState.Error(
                                            result.message,
                                            ErrorStage.CONFIRM
                                        )
                                    }
                                }
                            })
                            Spacer(Modifier.height(20.dp))
                            CancelButton()
                        }

                        is ConfirmState.Confirming -> {
                            // Confirming reuses the loading layout. The cancel link stays
                            // available while loginScan is pending.
                            LoadingIndicator()
                            Spacer(Modifier.height(20.dp))
                            CancelButton()
                        }

                        is ConfirmState.Success -> {
                            // 成功态不显示按钮，等待 800ms 延迟返回
                        }

                        is ConfirmState.Error -> {
                            // The stage decides what retry repeats. NOTIFY repeats notifyQrScan;
                            // any other stage repeats loginScan.
                            val stage = state.let { (it as ConfirmState.Error).stage }
                            if (stage == ErrorStage.NOTIFY) {
                                RetryButton(text = "重新连接", onClick = {
                                    state = ConfirmState.Notifying
                                    scope.launch {
                                        // This mirrors the entry LaunchedEffect, so a change to
                                        // how the notify result is handled must be made in both
                                        // places.
                                        val result = AuthApi.notifyQrScan(token)
                                        if (result.success) {
                                            state = ConfirmState.Scanned(
                                                nickname = result.nickname,
                                                portrait = result.portrait,
                                            )
                                        } else {
                                            state = ConfirmState.Error(
                                                result.message,
                                                ErrorStage.NOTIFY
                                            )
                                        }
                                    }
                                })
                            } else {
                                RetryButton(text = "重新确认", onClick = {
                                    state = ConfirmState.Confirming
                                    scope.launch {
                                        // This mirrors the confirm handler, including the Success,
                                        // 800 ms wait, toast and pop sequence, so both paths must
                                        // be kept in step.
                                        val result = AuthApi.loginScan(token)
                                        if (result.success) {
                                            state = ConfirmState.Success(result.message)
                                            delay(800)
                                            AppToast.show(result.message)
                                            AppNavigator.pop()
                                        } else {
                                            state = ConfirmState.Error(
                                                result.message,
                                                ErrorStage.CONFIRM
                                            )
                                        }
                                    }
                                })
                            }
                            Spacer(Modifier.height(20.dp))
                            // The cancel link is offered after both kinds of error, as well as in
                            // the Notifying, Scanned and Confirming states.
                            CancelButton()
                        }
                    }

                    // The weighted spacer takes all height left over in the full-size Column. This
                    // pushes SafetyHint to the bottom whatever state is shown above it.
                    Spacer(Modifier.weight(1f))

                    // ── 安全提示 ──────────────────
                    SafetyHint()
                }
            }
        }
    }
}

/**
 * 顶部页头
 * 返回按钮（左）+ “扫码登录”标题（中）
 */
@Composable
private fun TopBar(onBack: () -> Unit) {
    // Stacks the 52 dp action row above a 1 dp divider, 53 dp in total. Content offsets its column
    // to match this height.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ◄ 返回按钮（iconsax ArrowLeft2）
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft2,
                contentDescription = "返回",
                modifier = Modifier
                    .size(40.dp)
                    .clickable { onBack() }
                    .padding(8.dp),
                tint = AppTheme.PcLoginConfirm.Icon.back
            )

            Spacer(Modifier.weight(1f))

            // 标题
            Text(
                text = "扫码登录",
                color = AppTheme.PcLoginConfirm.Text.primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(Modifier.width(40.dp)) // 平衡返回按钮宽度，保持标题居中
        }

        // 底部分隔线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(0xFFF3F4F6))
        )
    }
}

/**
 * 顶部图标（电脑）
 *
 * 渐变圆 + 半透明边框 + 柔影。
 * 成功态绿调并略微放大，状态切换带缩放动效。
 */
@Composable
private fun PcIconCircle(isSuccess: Boolean = false) {
    // 微交互：成功态 scale 动画
    val scale by animateFloatAsState(
        targetValue = if (isSuccess) 1.08f else 1.0f,
        animationSpec = tween(400),
        label = "pcIconScale"
    )
    // Every colour, and the shadow elevation, is picked from the same `isSuccess` flag, so they
    // all switch at once. Only the scale is animated; the colours change instantly.
    val borderColor = if (isSuccess) Color(0xFF4ADE80).copy(alpha = 0.5f) else Color(0xFFE2E8F0)
    val iconTint = if (isSuccess) Color(0xFF16A34A) else Color(0xFF6366F1)
    val shadowColor = if (isSuccess) Color(0x4022C55E) else Color(0x338194F4)

    // 背景渐变色：成功态绿调，默认态紫调
    val gradColor1 = if (isSuccess) Color(0xFFF0FDF4) else Color(0xFFEEF2FF)
    val gradColor2 = if (isSuccess) Color(0xFFDCFCE7) else Color(0xFFEDE9FE)
    val gradColor3 = if (isSuccess) Color(0xFFBBF7D0) else Color(0xFFF3E8FF)

        // `scale` comes after `size`, so the circle is drawn at 108 dp when scale is 1.08 while
        // its layout stays 100 dp, and neighbours do not move. The shadow is placed before `clip`
        // so it is not cut off. The border comes after the background so it is drawn on top of the
        // gradient.
        Box(
        modifier = Modifier
            .size(100.dp)
            .scale(scale)
            .shadow(
                elevation = if (isSuccess) 28.dp else 22.dp,
                shape = CircleShape,
                ambientColor = shadowColor,
                spotColor = shadowColor
            )
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    colors = listOf(gradColor1, gradColor2, gradColor3)
                )
            )
            .border(1.5.dp, borderColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The 44 dp icon is centred in the 100 dp circle and scales along with it.
        Icon(
            imageVector = Iconsax.Outline.Monitor,
            contentDescription = "PC 登录",
            modifier = Modifier.size(44.dp),
            tint = iconTint
        )
    }
}

/**
 * 设备信息卡片（所在城市 + 电脑名称）
 *
 * 纯前端展示，空字符串对应的行不渲染，两行同时存在时中间带分割线。
 */
@Composable
private fun DeviceInfoCard(
    city: String,
    computerName: String
) {
    // Only an empty string hides a row. A value made only of spaces still renders as a row.
    val hasCity = city.isNotEmpty()
    val hasComputer = computerName.isNotEmpty()

    // 卡片容器：柔影 + 白底 + 浅色边框
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(16.dp),
                ambientColor = Color(0x14000000),
                spotColor = Color(0x0A000000)
            )
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFFFFFFF))
            .border(1.dp, Color(0xFFEDF0F7), RoundedCornerShape(16.dp))
            .padding(horizontal = 20.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.Start
    ) {

        // ── 所在城市（有值才渲染） ────────────────────────────────────
        if (hasCity) {
            // The city row uses the Location icon. It appears first when both rows are shown.
            DeviceInfoRow(
                icon = Iconsax.Outline.Location,
                iconTint = Color(0xFF6366F1),
                iconBg = Color(0xFFEEF2FF),
                label = "所在城市",
                value = city
            )
        }

        // ── 分割线：仅当两项同时存在时显示
        if (hasCity && hasComputer) {
            // The divider block adds 14 + 1 + 14 = 29 dp between the rows, and appears only when
            // both rows exist.
            Spacer(Modifier.height(14.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFF0F2F8))
            )
            Spacer(Modifier.height(14.dp))
        }

        // ── 电脑名称（有值才渲染） ──────────────────────────
        if (hasComputer) {
            // The computer row reuses the Monitor icon from the header circle, drawn with its own
            // tint and background.
            DeviceInfoRow(
                icon = Iconsax.Outline.Monitor,
                iconTint = Color(0xFF8B5CF6),
                iconBg = Color(0xFFF3F0FF),
                label = "电脑名称",
                value = computerName
            )
        }
    }
}

/**
 * 单行信息 — 图标 + 标签 + 值
 */
@Composable
private fun DeviceInfoRow(
    icon: ImageVector,
    iconTint: Color,
    iconBg: Color,
    label: String,
    value: String
) {
    // The icon column is a fixed 40 dp plus a 14 dp gap. The text column takes the rest, so a long
    // value wraps instead of pushing the icon.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ── 左侧：图标 ──────────────────────────────────────────
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(iconBg),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is set to the row label, so assistive tools announce the label
            // text for the icon.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(20.dp),
                tint = iconTint
            )
        }

        Spacer(Modifier.width(14.dp))

        // ── 纵向标签 + 值 ───────────────────────────────────────────────
        Column(modifier = Modifier.weight(1f)) {
            // The label is drawn small and muted above the value, with a 3 dp gap between them.
            Text(
                text = label,
                color = Color(0xFF9CA3AF),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.3.sp
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = value,
                color = AppTheme.PcLoginConfirm.Text.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.2.sp,
                lineHeight = 20.sp
            )
        }
    }
}

/**
 * 确认登录按钮
 * 品牌渐变 + 柔雾投影，大号按钮更醒目
 */
@Composable
private fun ConfirmLoginButton(onClick: () -> Unit) {
    // Delegates to ActionButton, so the confirm and retry buttons differ only in their text and
    // handler.
    ActionButton(text = "确认登录", onClick= onClick)
}

/**
 * 通用操作按钮（品牌渐变 + 柔雾投影，重试/确认共用）
 */
@Composable
private fun ActionButton(text: String, onClick: () -> Unit) {
    // The 32 dp horizontal padding comes before `clickable`, so the side margins are not tappable.
    // `clickable` after `clip` keeps the press ripple inside the 16 dp rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .height(56.dp)
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(16.dp),
                ambientColor = AppTheme.PcLoginConfirm.Button.activeShadowColor,
                spotColor = AppTheme.PcLoginConfirm.Button.activeShadowColor
            )
            .clip(RoundedCornerShape(16.dp))
            .background(AppTheme.PcLoginConfirm.brandLinearGradient)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The text stays white to contrast with the brand gradient behind it.
        Text(
            text = text,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }
}

/**
 * 错误状态重试按钮（与确认按钮同款样式）
 */
@Composable
private fun RetryButton(text: String = "重新确认", onClick: () -> Unit) {
    // Both call sites pass an explicit `text`, so the default only applies to new callers.
    ActionButton(text = text, onClick = onClick)
}

/**
 * 加载中状态（转圈 + “请稍候…”文字）
 */
@Composable
private fun LoadingIndicator() {
    // The spinner and its caption are stacked and centred. This block takes the place of the
    // action button while a request is running.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(36.dp),
            color = AppTheme.Colors.primary,
            strokeWidth = 3.dp
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "请稍候…",
            color = AppTheme.PcLoginConfirm.Text.secondary,
            fontSize = 14.sp
        )
    }
}

/**
 * 取消按钮（点击直接返回上一页）
 */
@Composable
private fun CancelButton() {
    // `clickable` comes before `padding`, so the tappable area includes the 24/12 dp padding
    // around the text. It pops without checking the current state.
    Text(
        text = "取消登录",
        modifier = Modifier
            .clickable {AppNavigator.pop()}
            .padding(horizontal = 24.dp, vertical = 12.dp),
        color = AppTheme.PcLoginConfirm.Text.tertiary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * 底部安全提示
 */
@Composable
private fun SafetyHint() {
    // The 40 dp bottom padding keeps the hint off the screen edge, since the weighted spacer above
    // places it last.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // contentDescription is null because the adjacent text carries the meaning, so the
            // icon is treated as decorative.
            Icon(
                imageVector = Iconsax.Outline.SecuritySafe,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color(0xFFD1D5DB)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "荟音Chat · 安全登录",
                color = Color(0xFFD1D5DB),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
