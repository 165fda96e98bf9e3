/*
 * A Voyager screen that runs a two-step device login authorization for the given token. A single
 * remembered string status picks which block of UI is drawn. The launched effect moves it from
 * notifying to scanned or error. The confirm button moves it through confirming to success or
 * error. Success pops the screen after a short pause, and the error state only offers a back
 * button.
 */
package com.telravo.app.features.qrscan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.AuthApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 设备登录授权确认。
 *
 * 进入页面时自动调用 notify → 成功后让用户点「确认允许」→ confirm，完成设备登录授权。
 */
class DeviceAuthConfirmScreen(val token: String) : Screen {
    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        // Held in remember, so the value survives recomposition but starts over at notifying if
        // the screen leaves composition and comes back.
        val status = remember { mutableStateOf("notifying") } // notifying|scanned|confirming|success|error
        // Only the error branch reads this. Both failure paths set it together with the error
        // status.
        val message = remember { mutableStateOf("") }

        // The Unit key runs the notify call once each time the screen enters composition, not on
        // every recomposition. Leaving composition cancels it.
        LaunchedEffect(Unit) {
            val ok = AuthApi.deviceAuthNotifyScanned(token)
            // A failed notify goes straight to error, which offers only a back button, so the
            // notify call is not retried from this screen.
            status.value = if (ok) "scanned" else "error"
            if (!ok) message.value = "扫码通知失败，请重试"
        }

        Box(
            modifier = Modifier.fillMaxSize().background(AppTheme.Colors.backgroundWhite),
            contentAlignment = Alignment.Center
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("设备登录授权", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // Only the five listed strings match, and there is no else branch, so any other
                // status value leaves just the title on screen.
                when (status.value) {
                    "notifying" -> {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(8.dp))
                        Text("正在连接…")
                    }
                    "scanned" -> {
                        Text("确认授权这台设备登录？", fontSize = 15.sp)
                        Spacer(Modifier.height(20.dp))
                        // Setting confirming first replaces this button with a spinner on the next
                        // recomposition, so the button is gone while the request runs.
                        Button(
                            onClick = {
                                status.value = "confirming"
                                scope.launch {
                                    val confirmed = AuthApi.deviceAuthConfirm(token)
                                    // On success the green text stays up for 800 ms before the
                                    // toast and pop. This runs in the screen's remembered scope,
                                    // so leaving composition during the delay cancels the toast
                                    // and pop.
                                    if (!confirmed) { status.value = "error"; message.value = "确认失败，请重试" }
                                    else { status.value = "success"; delay(800); AppToast.show("授权成功"); AppNavigator.pop() }
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("确认允许") }
                    }
                    "confirming" -> {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(8.dp))
                        Text("正在确认…")
                    }
                    "success" -> Text("授权成功", color = Color(0xFF16A34A))
                    "error" -> {
                        Text(message.value, color = Color.Red)
                        Spacer(Modifier.height(16.dp))
                        // remember keeps one lambda instance across recompositions. Either way,
                        // pop leaves this screen.
                        Button(onClick = remember { { AppNavigator.pop() } }) { Text("返回") }
                    }
                }
            }
        }
    }
}
