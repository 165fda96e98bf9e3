/*
 * Maps each ConfirmState to a centered title and subtitle, using a lambda whose type matches
 * AnimatedContent's content parameter, so AnimatedContent passes in the state being shown. Most
 * branches show fixed strings. Error is the only branch that builds its text from the state: its
 * title depends on the failing stage and its body is the state's message. Titles share a 22sp bold
 * style, and subtitles share a 14sp style in the theme's secondary text color.
 */
package com.telravo.app.features.qrscan

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.AppTheme

/**
 * 按 ConfirmState 显示标题与说明文字.
 */
internal object ComposableSingletonsPcLoginConfirmScreen {
    /**
     * A single object property, so every caller gets the same lambda instance rather than a new
     * one on each recomposition.
     */
    val stateContent: @Composable AnimatedContentScope.(ConfirmState) -> Unit = { state ->
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // All five branches keep the same title size and weight, the same 10dp gap and the
            // same subtitle size. Moving from one state to another therefore changes mainly the
            // text and the title color.
            when (state) {
                is ConfirmState.Notifying -> {
                    // Notifying: the text says the PC is still being told the code was scanned.
                    Text(
                        "正在连接…",
                        color = AppTheme.PcLoginConfirm.Text.primary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "正在通知 PC 端已扫码",
                        color = AppTheme.PcLoginConfirm.Text.secondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                is ConfirmState.Scanned -> {
                    // Scanned: the PC has been notified, and the user is now asked to confirm.
                    Text(
                        "扫码成功",
                        color = AppTheme.PcLoginConfirm.Text.primary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "请确认登录到此设备",
                        color = AppTheme.PcLoginConfirm.Text.secondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                is ConfirmState.Confirming -> {
                    // Confirming: the confirmation is in progress.
                    Text(
                        "正在确认登录…",
                        color = AppTheme.PcLoginConfirm.Text.primary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "请稍候…",
                        color = AppTheme.PcLoginConfirm.Text.secondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                is ConfirmState.Success -> {
                    // Success and Error use hardcoded Color literals for the title instead of
                    // AppTheme's primary text color.
                    Text(
                        "确认成功",
                        color = Color(0xFF16A34A),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "PC 端即将完成登录",
                        color = AppTheme.PcLoginConfirm.Text.secondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                is ConfirmState.Error -> {
                    // Only ErrorStage.NOTIFY gives the connection-failed title. Every other stage
                    // falls to the confirm-failed title. For example, a failure while notifying
                    // shows 连接失败, and a failure while confirming shows 确认失败.
                    val title = if (state.stage == ErrorStage.NOTIFY) "连接失败" else "确认失败"
                    Text(
                        title,
                        color = Color(0xFFDC2626),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The body is the error's own message, so its length varies. The 22sp line
                    // height, set only here, keeps the spacing even when the message wraps.
                    Text(
                        state.message,
                        color = AppTheme.PcLoginConfirm.Text.secondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                    )
                }
            }
        }
    }
}
