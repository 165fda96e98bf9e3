/*
 * Builds the settings page: a top bar with a back button and centred title, then a scrollable body
 * holding two rounded cards, one of navigation rows and one of switch rows. State flows one way.
 * The screen model's flows and MineServicesManager.walletEnabled are collected into Compose state,
 * rows are drawn from those values, and each switch change is handed back to a toggle method on
 * the model. On first composition a LaunchedEffect asks the model to load the security-login and
 * wallet values, so those rows can change after the first frame. Navigation rows push screens onto
 * AppNavigator, and the back button pops.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.AppPlatform
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.util.PlatformShare
import com.telravo.app.features.mineservice.MineServicesManager
import com.telravo.app.features.profile.account.AccountSwitchScreen
import com.telravo.app.getPlatform
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowRight3

class SettingsScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen's lifetime, so recomposition reuses
        // it. The lambda only runs when no model is stored yet.
        val screenModel = rememberScreenModel { SettingsScreenModel() }

        // The Unit key makes the effect run once when Content enters composition, not on every
        // recomposition. The two loads are called in this order inside that one coroutine.
        LaunchedEffect(Unit) {
            screenModel.loadSecurityLogin()
            screenModel.loadWalletAvailability()
        }

        // Each delegated read subscribes to its flow, so any new emission recomposes Content with
        // the fresh value.
        val soundEnabled by screenModel.soundEnabled.collectAsState()
        val notifyEnabled by screenModel.notifyEnabled.collectAsState()
        val personalizedEnabled by screenModel.personalizedEnabled.collectAsState()
        val securityLoginEnabled by screenModel.securityLoginEnabled.collectAsState()
        // This value comes from the shared MineServicesManager object rather than the screen
        // model, so any change made to it there also shows or hides the wallet row here.
        val walletEnabled by MineServicesManager.walletEnabled.collectAsState()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
        ) {
            // TopBar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The 40dp button is matched by the 40dp Spacer at the other end of the row, which
                // keeps the weighted title centred.
                IconButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier.size(40.dp)
                ) {
                    // ArrowRight3 is rotated 180 degrees to point left as a back arrow. With a
                    // null contentDescription, accessibility services get no label for it.
                    Icon(
                        imageVector = Iconsax.Outline.ArrowRight3,
                        contentDescription = null,
                        modifier = Modifier.rotate(180f)
                    )
                }
                // weight(1f) gives the title all the width left after the button and spacer, and
                // TextAlign.Center centres the text inside that slot.
                Text(
                    text = "软件设置",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.width(40.dp))
            }

            // A 1dp full-width rule separates the fixed top bar from the scrolling body.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border)
            )

            // weight(1f) gives this column the height left below the top bar. Because
            // verticalScroll comes before padding, the 16dp padding scrolls along with the cards.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // Group 1: Entries
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 1.dp,
                            shape = RoundedCornerShape(12.dp),
                            spotColor = SettingsTheme.Base.cardShadow
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                ) {
                    // Each row here passes its block as onClick through trailing-lambda syntax, so
                    // rightContent stays null and every row shows the chevron. Every row except
                    // the teen-mode row is followed by a Divider.
                    Column {
                        SettingItem("个人设置") { AppNavigator.push(PersonalSettingsScreen()) }
                        Divider()
                        SettingItem("账号安全") { AppNavigator.push(SecuritySettingsScreen()) }
                        Divider()
                        SettingItem("切换账号") { AppNavigator.push(AccountSwitchScreen()) }
                        Divider()
                        SettingItem("聊天气泡") { AppNavigator.push(BubbleSettingScreen()) }
                        Divider()
                        // The wallet row and its divider exist only while walletEnabled is true.
                        // Because it is collected state, a change recomposes the card and adds or
                        // removes them.
                        if (walletEnabled) {
                            SettingItem("钱包") { AppNavigator.push(WalletScreen()) }
                            Divider()
                        }
                        SettingItem("实名认证") { AppNavigator.push(RealNameAuthScreen()) }
                        Divider()
                        SettingItem("关于我们") { AppNavigator.push(AboutUsScreen()) }
                        Divider()
                        // This row does not navigate. It passes a title, a message and a link to
                        // PlatformShare.share.
                        SettingItem("分享应用") { PlatformShare.share("荟音", "快来下载荟音，和我一起聊天吧！", "https://share.example/") }
                        Divider()
                        SettingItem("帮助中心") { AppNavigator.push(HelpCenterScreen()) }
                        Divider()
                        SettingItem("建议反馈") { AppNavigator.push(FeedbackScreen()) }
                        Divider()
                        // The teen-mode row is left out when getPlatform reports iOS and is shown
                        // on every other platform.
                        if (getPlatform().platform != AppPlatform.IOS) {
                            SettingItem("青少年模式") { AppNavigator.push(TeenModeScreen()) }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Group 2: Toggles
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 1.dp,
                            shape = RoundedCornerShape(12.dp),
                            spotColor = SettingsTheme.Base.cardShadow
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                ) {
                    Column {
                        // The Switch is controlled. It shows soundEnabled and only reports the
                        // requested value to toggleSoundEnabled, so it stays put until the model's
                        // flow emits the new value.
                        SettingToggleItem("消息声音", "开启后接收消息会有声音提醒", soundEnabled) {
                            screenModel.toggleSoundEnabled(it)
                        }
                        Divider()
                        SettingToggleItem("消息通知", "开启后接收消息会有通知提醒", notifyEnabled) {
                            screenModel.toggleNotifyEnabled(it)
                        }
                        Divider()
                        SettingToggleItem("个性化推送", "开启后推送内容将基于您的使用习惯进行推荐", personalizedEnabled) {
                            screenModel.togglePersonalizedEnabled(it)
                        }
                        Divider()
                        // This switch starts from whatever value the flow holds before
                        // loadSecurityLogin in the launched effect completes, and it changes once
                        // that load updates the flow.
                        SettingToggleItem("安全登录", "开启后，新设备登录需原设备扫码授权", securityLoginEnabled) {
                            screenModel.toggleSecurityLogin(it)
                        }
                    }
                }

                // Together with the next Spacer this leaves 48dp of blank space below the second
                // card, inside the column's 16dp padding.
                Spacer(Modifier.height(16.dp))

                Spacer(Modifier.height(32.dp))
            }
        }
    }

    /**
     * Because clickable is applied before padding, the whole padded row is the touch target.
     * onClick comes last so callers can pass it as a trailing lambda, and a non-null rightContent
     * replaces the default chevron.
     */
    @Composable
    private fun SettingItem(title: String, rightContent: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // SpaceBetween pins the title to the left and the trailing content or chevron to the
            // right.
            Text(title, color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (rightContent != null) {
                rightContent()
            } else {
                Icon(
                    imageVector = Iconsax.Outline.ArrowRight3,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = SettingsTheme.Icon.default
                )
            }
        }
    }

    /**
     * Only the Switch reacts to taps. The row itself has no click handler, so tapping the text
     * does nothing.
     */
    @Composable
    private fun SettingToggleItem(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets the text column take the width left beside the switch, so a long
            // subtitle wraps instead of pushing the switch off screen. The end padding keeps a
            // 16dp gap before it.
            Column(modifier = Modifier.weight(1f).padding(end = 16.dp)) {
                Text(title, color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = SettingsTheme.Text.tertiary, fontSize = 11.sp, lineHeight = 16.sp)
            }
            // onCheckedChange is passed straight through, and the colours come from SettingsTheme
            // for both checked and unchecked states.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = SettingsTheme.Switch.checkedThumb,
                    checkedTrackColor = SettingsTheme.Switch.checkedTrack,
                    uncheckedThumbColor = SettingsTheme.Switch.uncheckedThumb,
                    uncheckedTrackColor = SettingsTheme.Switch.uncheckedTrack,
                    uncheckedBorderColor = SettingsTheme.Switch.uncheckedBorder
                )
            )
        }
    }

    /**
     * Draws a 1dp full-width line in the theme's divider colour. It matches the height of the
     * top-bar rule but uses a different colour.
     */
    @Composable
    private fun Divider() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(SettingsTheme.Base.divider)
        )
    }
}
