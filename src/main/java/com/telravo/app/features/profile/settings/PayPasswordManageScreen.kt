/*
 * Shows the pay-password settings page. On entry it asks MineApi.checkPayPass whether a pay
 * password exists, then renders one of four states: a spinner, a tap-to-retry error, a section for
 * setting a password, or a section for changing or resetting one. The result is kept in a nullable
 * Boolean where null means unknown, and a retry counter keys the effect so that a tap runs the
 * check again. Whether the set and reset entries appear depends on the account's hasAnyChannel
 * flag, and each entry pushes its own screen through AppNavigator.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.MineApi
import com.telravo.app.core.theme.SettingsTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator

/**
 * 设置支付密码界面
 */
class PayPasswordManageScreen : Screen {
    @Composable
    override fun Content() {
        // Computed once while the screen stays in composition, so later changes behind
        // payPassAccountFromCache are not picked up until the screen is entered again.
        val account = remember { payPassAccountFromCache() }
        // Holds three states: null before the first result and after a failure, false when no pay
        // password is set, and true when one is.
        var hasPayPass by remember { mutableStateOf<Boolean?>(null) }
        var isLoading by remember { mutableStateOf(true) }
        // Used only as the effect key; its value has no meaning, and each increment from the error
        // text restarts the check.
        var retry by remember { mutableStateOf(0) }

        // Runs once per retry value while this screen stays in composition; recomposition does
        // not repeat the check.
        LaunchedEffect(retry) {
            // Needed on retries because the previous run left this false; without it the error
            // text would stay on screen while the new request runs.
            isLoading = true
            // 只检查是否已设置支付密码
            hasPayPass = try {
                MineApi.checkPayPass()
            } catch (_: Exception) {
                // A failed request leaves the state unknown, so errors show a retry prompt rather
                // than keeping the spinner.
                null
            }
            // Cleared only after hasPayPass is assigned; null here means the check failed.
            isLoading = false
        }

        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(SettingsTheme.Base.pageBackground),
        ) {
            // The top bar sits inside the scrolling column, so it scrolls away with the content
            // instead of staying pinned.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
            ) {
                TopBar()

                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(top = 20.dp),
                ) {
                    // Checked before hasPayPass so that a stale null from an earlier failure stays
                    // hidden behind the spinner while a retry is in flight.
                    if (isLoading) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 80.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                color = Color(0xFF5B9CF6),
                                strokeWidth = 2.5.dp
                            )
                        }
                    } else if (hasPayPass == null) {
                        Text(
                            "加载失败，点击重试",
                            color = SettingsTheme.Text.hintError,
                            fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().clickable { retry++ }.padding(vertical = 16.dp),
                            textAlign = TextAlign.Center,
                        )
                    } else if (hasPayPass == false) {
                        NotSetSection(account)
                    } else {
                        // Reached only when the check returned true; null is handled by the
                        // failure branch above.
                        HasSetSection(account)
                    }
                }
            }
        }
    }
}

@Composable
private fun TopBar() {
    Row(
        Modifier.fillMaxWidth().background(SettingsTheme.TopBar.background).statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leaves the page by popping the navigator's back stack.
        IconButton(onClick = { AppNavigator.pop() }, Modifier.size(40.dp)) {
            Text("←", fontSize = 20.sp, color = SettingsTheme.TopBar.titleText)
        }
        Text(
            "支付密码",
            modifier = Modifier.weight(1f),
            color = SettingsTheme.TopBar.titleText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Matches the 40 dp back button, so the weighted title is centred across the whole bar
        // rather than only in the space to its right.
        Spacer(Modifier.width(40.dp))
    }
}

/** 未设置支付密码：说明 + 去设置（需有可接收验证码的手机 / 邮箱） */
@Composable
private fun NotSetSection(account: PayPassAccount) {
    Text("你还没有设置支付密码", color = SettingsTheme.Text.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text("支付密码用于余额支付、转账、红包与提现。", color = SettingsTheme.Text.secondary, fontSize = 13.sp)
    Spacer(Modifier.height(20.dp))
    // When hasAnyChannel is false the section ends at the hint, so there is no way to reach
    // SetPayPasswordScreen from here.
    if (account.hasAnyChannel) {
        PayPassEntry("设置支付密码") { AppNavigator.push(SetPayPasswordScreen(account)) }
    } else {
        Text("请先绑定手机号或邮箱，用于接收验证码", color = SettingsTheme.Text.hintError, fontSize = 13.sp)
    }
}

/** 已设置支付密码：修改 / 忘记 */
@Composable
private fun HasSetSection(account: PayPassAccount) {
    // Changing the password is offered regardless of hasAnyChannel, and its screen receives no
    // account, unlike the reset screen below.
    PayPassEntry("修改支付密码") { AppNavigator.push(ChangePayPasswordScreen()) }
    Spacer(Modifier.height(12.dp))
    if (account.hasAnyChannel) {
        // Left out entirely when there is no channel, which leaves only the change entry and the
        // spacer above it.
        PayPassEntry("忘记支付密码") { AppNavigator.push(ResetPayPasswordScreen(account)) }
    }
}

@Composable
private fun PayPassEntry(title: String, onClick: () -> Unit) {
    // clip comes before background and clickable so that both the fill and the press ripple follow
    // the rounded corners; padding comes after clickable so the whole card, padding included, is
    // the touch target.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes the remaining width and pushes the chevron to the right edge.
        Text(title, color = SettingsTheme.Text.primary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text("›", color = SettingsTheme.Text.tertiary, fontSize = 18.sp)
    }
}
