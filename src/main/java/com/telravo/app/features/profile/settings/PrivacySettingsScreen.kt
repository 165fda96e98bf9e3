/*
 * Renders the account privacy settings page as a Voyager Screen: a fixed top bar with a back
 * button and centred title, then a scrolling column with an explanatory banner and a card of eight
 * switch rows. Each switch reads its state from a StateFlow on PrivacySettingsScreenModel through
 * collectAsState. Each toggle goes back to the model as a "0" or "1" string through one setter per
 * setting. The switches are controlled, so they show only what the model's flows hold, and a
 * toggle visibly moves only after the model emits the new value.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.SecuritySafe

/**
 * The screen class holds no fields; all per-setting state lives in the screen model.
 */
class PrivacySettingsScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions
        // instead of building a new one each time Content runs.
        val model = rememberScreenModel { PrivacySettingsScreenModel() }

        // Each flag recomposes Content when its flow emits. The first seven are shown inverted
        // (checked = !flag), so true leaves the switch off; needVerify is passed through
        // unchanged.
        val noSearch by model.noSearch.collectAsState()
        val phoneSearch by model.phoneSearch.collectAsState()
        val scanAdd by model.scanAdd.collectAsState()
        val cardView by model.cardView.collectAsState()
        val groupAdd by model.groupAdd.collectAsState()
        val followListHidden by model.followListHidden.collectAsState()
        val fansListHidden by model.fansListHidden.collectAsState()
        val needVerify by model.needVerify.collectAsState()

        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(SettingsTheme.Base.pageBackground)
        ) {
            // Top bar
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(SettingsTheme.TopBar.background)
                        .statusBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    // The arrow reuses the title colour so it matches the heading.
                    Icon(
                        imageVector = Iconsax.Outline.ArrowLeft,
                        contentDescription = "返回",
                        tint = SettingsTheme.TopBar.titleText
                    )
                }
                // weight(1f) gives the title all width between the button and the trailing spacer,
                // and TextAlign.Center centres it within that span.
                Text(
                    text = "账号隐私",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // Matches the 40dp IconButton on the left so the weighted title sits at the true
                // centre of the bar rather than shifted right.
                Spacer(Modifier.width(40.dp))
            }

            // A 1dp rule separates the fixed top bar from the scrolling content.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border)
            )

            // weight(1f) gives this column the height left under the bar and rule, so only the
            // settings scroll while the bar stays put. Padding comes after verticalScroll, so the
            // 16dp inset is part of the scrolled content.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
            ) {
                // Privacy tip
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(SettingsTheme.PrivacyBanner.background)
                            .padding(16.dp)
                ) {
                    // The banner tells the user this page controls how others find them and
                    // whether their card can be shared.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Iconsax.Outline.SecuritySafe,
                            contentDescription = "隐私",
                            modifier = Modifier.size(18.dp),
                            tint = SettingsTheme.PrivacyBanner.icon
                        )
                        Spacer(Modifier.width(8.dp))
                        // Without a weight the text takes the row's remaining width after the icon
                        // and spacer, and wraps there.
                        Text(
                            text = "调整你的隐私偏好，控制别人如何找到你、能否分享你的名片。",
                            color = SettingsTheme.PrivacyBanner.text,
                            fontSize = 13.sp,
                            lineHeight = 20.sp
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Privacy toggles card
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SettingsTheme.Base.cardBackground)
                            .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                ) {
                    // The enclosing Box draws its shadow before clipping, so the shadow falls
                    // outside the rounded corners. The border is applied after the background, so
                    // it paints on top of it.
                    Column {
                        // Worked example for the inverted rows: if noSearch is true, the switch
                        // shows off. Turning it on passes it = true, so setPrivacyNo receives "0";
                        // turning it off sends "1". The next six rows use the same on-is-"0",
                        // off-is-"1" mapping.
                        PrivacyToggleItem(
                            title = "通过莓音号搜索到我",
                            subtitle = "关闭后，别人无法通过你的莓音号找到你",
                            checked = !noSearch,
                            onCheckedChange = { model.setPrivacyNo(if (it) "0" else "1") }
                        )
                        // Dividers sit only between rows, so the card has none above the first row
                        // or below the last.
                        Divider()
                        // Phone-number search uses the same inversion: phoneSearch true shows the
                        // switch off.
                        PrivacyToggleItem(
                            title = "通过手机号搜索到我",
                            subtitle = "关闭后，别人无法通过手机号搜索到你的账号",
                            checked = !phoneSearch,
                            onCheckedChange = { model.setPrivacyPhone(if (it) "0" else "1") }
                        )
                        Divider()
                        PrivacyToggleItem(
                            title = "允许扫码加我为好友",
                            subtitle = "关闭后，别人扫码将无法添加你为好友",
                            checked = !scanAdd,
                            onCheckedChange = { model.setPrivacyScan(if (it) "0" else "1") }
                        )
                        Divider()
                        PrivacyToggleItem(
                            title = "允许查看我的名片",
                            subtitle = "关闭后，别人在聊天中将无法把你的名片分享出去",
                            checked = !cardView,
                            onCheckedChange = { model.setPrivacyCard(if (it) "0" else "1") }
                        )
                        Divider()
                        PrivacyToggleItem(
                            title = "允许群聊添加好友",
                            subtitle = "关闭后，群成员无法通过群聊添加你为好友",
                            checked = !groupAdd,
                            onCheckedChange = { model.setPrivacyGroup(if (it) "0" else "1") }
                        )
                        Divider()
                        // The follow and fan list flags are named as hidden, so false shows the
                        // switch on, which matches the subtitle's note that the lists are visible
                        // by default.
                        PrivacyToggleItem(
                            title = "关注列表",
                            subtitle = "关闭后，其他人将无法查看你的关注列表（默认所有人可见）",
                            checked = !followListHidden,
                            onCheckedChange = { model.setPrivacyFollowList(if (it) "0" else "1") }
                        )
                        Divider()
                        PrivacyToggleItem(
                            title = "粉丝列表",
                            subtitle = "关闭后，其他人将无法查看你的粉丝列表（默认所有人可见）",
                            checked = !fansListHidden,
                            onCheckedChange = { model.setPrivacyFansList(if (it) "0" else "1") }
                        )
                        Divider()
                        // Unlike the seven rows above, this one is not inverted. checked mirrors
                        // needVerify directly, turning it on sends "1" and off sends "0", so its
                        // string sense is the reverse of the other setters.
                        PrivacyToggleItem(
                            title = "添加我时需要验证",
                            subtitle = "关闭后，别人添加你时无需你同意，直接成为好友",
                            checked = needVerify,
                            onCheckedChange = { model.setPrivacyFriendVerify(if (it) "1" else "0") }
                        )
                    }
                }
            }
        }
    }

    /**
     * The row keeps no state of its own. It draws the given checked value and forwards the
     * switch's requested value to onCheckedChange, leaving the caller to map it to a stored
     * setting.
     */
    @Composable
    private fun PrivacyToggleItem(
        title: String,
        subtitle: String,
        checked: Boolean,
        onCheckedChange: (Boolean) -> Unit
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title and subtitle wrap in the width left over while the Switch
            // keeps its natural size. The end padding keeps long text from touching the switch.
            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                Text(title, color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = SettingsTheme.Text.tertiary,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
            // Because checked comes only from the caller, tapping does nothing visible unless the
            // callback leads to a new checked value on recomposition.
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
     * A full-width 1dp line in the theme's divider colour, used between the card's toggle rows.
     */
    @Composable
    private fun Divider() {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(SettingsTheme.Base.divider)
        )
    }
}
