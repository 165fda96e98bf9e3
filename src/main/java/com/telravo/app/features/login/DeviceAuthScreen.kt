/*
 * Runs the new-device login screen: it fetches a QR token for the device-auth ticket, draws it,
 * and polls its status until the original device confirms it. After confirmation it finishes the
 * login and routes onward. Three remembered state holders connect two LaunchedEffects and the
 * layout. The first effect writes qrToken. The second effect is keyed on qrToken, so it restarts
 * and begins polling once that value becomes non-empty. Both effects write errorMessage and the
 * polling effect writes statusText, which the layout reads to choose its texts.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.AuthApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.AppTheme

import io.github.alexzhirkevich.qrose.rememberQrCodePainter

import kotlinx.coroutines.delay

/**
 * 新设备二维码授权扫码页。
 *
 * 流程：进入即生成授权二维码（deviceAuthGetQrCode）并展示；
 * 拿到二维码后每 1.5s 轮询 deviceAuthQueryStatus。
 * 一旦 status=confirmed，用返回的 loginToken / shopToken 走 completeDeviceLogin，
 * 再按 appealApproved / profileCompleted 分流（与普通登录后一致）。
 *
 * 可随时点「无法使用原设备？」跳到设备找回页。
 */
class DeviceAuthScreen(
    val phone: String,
    val deviceAuthTicket: String,
    val loginType: AccountManager.LoginType,
) : Screen {

    @Composable
    override fun Content() {
        // An empty string means both "not loaded yet" and "generation failed"; the layout shows a
        // spinner for it and the polling effect skips it.
        val qrToken = remember { mutableStateOf("") }
        // Null means no error. Once set, nothing in this screen clears it.
        val errorMessage = remember { mutableStateOf<String?>(null) }
        // Only "scanned" and "confirmed" change the hint text, so "pending" and any unknown status
        // show the waiting text.
        val statusText = remember { mutableStateOf("pending") }

        // (a) 生成设备授权二维码，失败时提示错误
        LaunchedEffect(Unit) {
            // Any exception collapses to "", so a failed request and an empty token from the
            // server end the same way.
            qrToken.value = try {
                AuthApi.deviceAuthGetQrCode(deviceAuthTicket)
            } catch (e: Exception) {
                ""
            }
            // There is no retry here; a Unit key runs this once while the screen stays composed.
            if (qrToken.value.isEmpty()) errorMessage.value = "授权二维码生成失败，请重试"
        }

        // (b) 轮询扫码状态；confirmed 即直接换 token + 分流。
        LaunchedEffect(qrToken.value) {
            // The first run sees "" and returns at once; when the token arrives, the changed key
            // cancels that run and starts a new one.
            if (qrToken.value.isEmpty()) return@LaunchedEffect
            // The loop exits only on "confirmed" or "expired"; otherwise it stops when the effect
            // is cancelled.
            while (true) {
                val st = try {
                    AuthApi.deviceAuthQueryStatus(qrToken.value)
                } catch (e: Exception) {
                    // A failed query waits the same 1.5 s and tries again without touching
                    // statusText or errorMessage, so transient errors stay silent.
                    delay(1500)
                    continue
                }
                // This is stored before branching so the hint reads "confirming" while
                // completeDeviceLogin suspends.
                statusText.value = st.status
                when (st.status) {
                    "confirmed" -> {
                        val result = AuthService.completeDeviceLogin(
                            st.loginToken, st.shopToken, phone, loginType,
                        )
                        // Any LoginResult other than Success or Error gets a generic failure
                        // message.
                        when (result) {
                            is AuthService.LoginResult.Success ->
                                PostLoginRouter.goAfterLogin(result.appealApproved, result.profileCompleted)
                            is AuthService.LoginResult.Error -> errorMessage.value = result.message
                            else -> errorMessage.value = "登录失败，请重试"
                        }
                        // Polling ends after a single exchange attempt, even a failed one, so no
                        // further tries happen on this screen.
                        return@LaunchedEffect
                    }
                    "expired" -> {
                        // The old QR code stays visible alongside this message.
                        errorMessage.value = "二维码已过期，请返回重新登录"
                        return@LaunchedEffect
                    }
                }
                // Other statuses, such as "pending" or "scanned", fall through to here and poll
                // again.
                delay(1500)
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().background(AppTheme.Colors.backgroundWhite).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("安全登录", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "请使用原设备扫描下方二维码完成登录",
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // The spinner shows both while loading and after a failure, because both leave the
            // token empty.
            if (qrToken.value.isNotEmpty()) {
                // The QR encodes the raw token string and fills 70% of the column width.
                Image(
                    painter = rememberQrCodePainter(qrToken.value),
                    contentDescription = "设备授权二维码",
                    modifier = Modifier.fillMaxWidth(0.7f),
                )
            } else {
                CircularProgressIndicator()
            }
            Spacer(Modifier.height(16.dp))
            Text(
                text = when (statusText.value) {
                    "scanned" -> "已扫码，等待原设备确认…"
                    "confirmed" -> "确认成功，正在登录…"
                    else -> "等待扫码…"
                },
                color = Color.Gray,
                fontSize = 14.sp,
            )
            errorMessage.value?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = Color.Red, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(24.dp))
            // This link stays tappable in every state, including during polling, and hands only
            // the phone number to the recovery screen.
            Text(
                "无法使用原设备？",
                color = Color(0xFF6366F1),
                fontSize = 14.sp,
                modifier = Modifier
                    .clickable { AppNavigator.push(DeviceRecoverScreen(phone)) }
                    .padding(12.dp),
            )
        }
    }
}
