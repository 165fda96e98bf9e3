/*
 * Renders the account security page as a Voyager Screen: it reads the current user from
 * SecuritySettingsScreenModel, shows the phone and email strings that the model formats, and sends
 * each row to its own sub-screen through AppNavigator. Logout is handled on this page. A tap only
 * raises a local dialog flag, and model.logout() runs only after the user confirms. The page has
 * three cards that share one shadow, clip, background and border chain. The private InfoItem and
 * Divider helpers build the rows of the first card.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.IosConfirmDialog
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.ArrowRight3

/**
 * 账号安全页。
 *
 * 真正的能力在子 Screen: 改手机 / 邮箱绑定 / 改密码 / 登录设备管理。
 */
class SecuritySettingsScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel creates the model once for this screen and hands back the same
        // instance on later recompositions, so user state is not rebuilt on every frame.
        val model = rememberScreenModel { SecuritySettingsScreenModel() }
        // user is nullable, which is why the fields below are read with ?. operators. Each new
        // value from the model's flow recomposes Content and recomputes phone, email and
        // needsPhoneBind.
        val user by model.user.collectAsState()

        // The raw nullable phone and email go to the model, which decides the text to show when a
        // value is null or blank; this composable applies no formatting of its own.
        val phone = model.displayPhone(user?.phone)
        val email = model.displayEmail(user?.email)
        // One flag drives both the row label and the argument passed to PhoneChangeScreen, so the
        // label and the screen that opens always agree.
        val needsPhoneBind = model.needsPhoneBinding()

        // A plain remember keeps the flag across recompositions, but not across activity
        // recreation, so an open logout dialog closes after a configuration change.
        var showLogoutDialog by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground),
        ) {
            // ── TopBar ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back pops the current screen off the AppNavigator stack.
                IconButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.ArrowLeft2,
                        contentDescription = "返回",
                        modifier = Modifier.size(18.dp),
                        tint = SettingsTheme.Icon.default,
                    )
                }
                // The title takes the remaining width with weight(1f). The 40dp Spacer after it
                // matches the 40dp IconButton, so centred text sits in the middle of the whole bar
                // rather than the space left of the button.
                Text(
                    "账号安全",
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                )
                // 占位让标题居中
                Spacer(Modifier.width(40.dp))
            }
            // A 1dp rule separates the top bar from the scrolling body.
            Box(Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))

            // weight(1f) gives this column the height left below the bar, which bounds the
            // verticalScroll. Because padding comes after verticalScroll, the 16dp inset scrolls
            // together with the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // ── 主区块: 手机号 / 邮箱 / 改密码 ──
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp)),
                ) {
                    Column {
                        // This row is display-only. With showArrow = false, InfoItem turns
                        // clickable off, so the empty onClick never fires. The value gets a 24dp
                        // end pad instead of 8dp, roughly taking the place of the 18dp arrow plus
                        // gap on other rows.
                        InfoItem(
                            label = "手机号码",
                            value = phone,
                            showArrow = false,
                            onClick = {},
                        )
                        Divider()
                        // For example, when needsPhoneBind is true the label reads "绑定手机号" and the
                        // tap pushes PhoneChangeScreen(true). When it is false, the label reads
                        // "修改手机号" and PhoneChangeScreen(false) is pushed.
                        InfoItem(
                            label = if (needsPhoneBind) "绑定手机号" else "修改手机号",
                            value = "",
                            showArrow = true,
                            onClick = { AppNavigator.push(PhoneChangeScreen(needsPhoneBind)) },
                        )
                        Divider()
                        // The email row shows a value and an arrow together. The value is held to
                        // one line with an ellipsis, so a long address cannot push the arrow out
                        // of the row.
                        InfoItem(
                            label = "邮箱",
                            value = email,
                            showArrow = true,
                            onClick = { AppNavigator.push(EmailBindScreen()) },
                        )
                        Divider()
                        // The action-only rows pass an empty value, so InfoItem draws just the
                        // label and the arrow.
                        InfoItem(
                            label = "修改密码",
                            value = "",
                            showArrow = true,
                            onClick = { AppNavigator.push(PasswordChangeScreen()) },
                        )
                        Divider()
                        InfoItem(
                            label = "登录设备管理",
                            value = "",
                            showArrow = true,
                            onClick = { AppNavigator.push(LoginDevicesScreen()) },
                        )
                        Divider()
                        // 注销账号 — 走注销专页
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { AppNavigator.push(AccountDeletionScreen()) }
                                .padding(horizontal = 16.dp, vertical = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The danger colour marks account deletion apart from the ordinary
                            // rows; the actual deletion flow lives on AccountDeletionScreen, which
                            // the row pushes.
                            Text(
                                "注销账号",
                                color = SettingsTheme.Danger.primary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Icon(Iconsax.Outline.ArrowRight3, null, Modifier.size(18.dp), tint = SettingsTheme.Icon.default)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // ── 清空聊天 ──
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp)),
                ) {
                    // The clickable Box fills the card width, so the whole card is the tap target.
                    // Clearing chats asks for no confirmation here, because the tap only opens
                    // ClearChatScreen.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { AppNavigator.push(ClearChatScreen()) }
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "清空聊天",
                            color = SettingsTheme.Danger.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // ── 退出登录 ──
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp)),
                ) {
                    // This tap only sets showLogoutDialog; nothing is cleared until the dialog's
                    // confirm callback runs.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showLogoutDialog = true }
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "退出登录",
                            color = SettingsTheme.Danger.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }

        // The dialog is composed after the page column and only while the flag is true. Both
        // callbacks reset the flag, so either choice removes the dialog on the next recomposition.
        if (showLogoutDialog) {
            // onConfirm clears the flag before it calls model.logout(), so the dialog is already
            // set to close whatever logout goes on to do.
            IosConfirmDialog(
                title = "退出登录",
                message = "确定要退出当前账号吗？",
                confirmText = "退出",
                confirmColor = SettingsTheme.Danger.primary,
                onConfirm = { showLogoutDialog = false; model.logout() },
                onDismiss = { showLogoutDialog = false },
            )
        }
    }

    /**
     * InfoItem puts the label on the left and an optional value and arrow on the right. showArrow
     * also controls clickable's enabled flag, so rows without an arrow show no ripple and ignore
     * their onClick.
     */
    @Composable
    private fun InfoItem(label: String, value: String, showArrow: Boolean, onClick: () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = showArrow, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                color = SettingsTheme.Text.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty value skips the secondary text entirely, so no blank text and no end
                // padding are laid out.
                if (value.isNotEmpty()) {
                    // The end padding depends on showArrow: 8dp leaves a gap before the arrow,
                    // while 24dp keeps arrowless values from sitting flush against the card's
                    // inner edge.
                    Text(
                        value,
                        color = SettingsTheme.Text.secondary,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(end = if (showArrow) 8.dp else 24.dp),
                    )
                }
                if (showArrow) {
                    // contentDescription is null because the arrow is decorative; the row's label
                    // already describes the action.
                    Icon(
                        imageVector = Iconsax.Outline.ArrowRight3,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = SettingsTheme.Icon.default,
                    )
                }
            }
        }
    }

    /**
     * Divider draws a full-width 1dp line in the theme's divider colour and is used between rows
     * inside the first card.
     */
    @Composable
    private fun Divider() {
        Box(Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.Base.divider))
    }
}
