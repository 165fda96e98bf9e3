/*
 * Renders the account deletion page as a Voyager screen: a top bar with a back button, a
 * scrollable column with a warning card, a card listing consequences, and a danger button. The
 * button never deletes anything directly. It only sets a local flag that shows a confirmation
 * dialog, and confirming that dialog calls deleteAccount on the screen model. The model's deleting
 * state flows back into the UI and disables the button while it is true.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.IosConfirmDialog
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.Danger

/**
 * 注销账号页面
 *
 * 布局:
 * 1. 警告卡片 — 警告图标 + 警告标题 + 说明
 * 2. 后果列表卡片 — 5 项后果说明
 * 3. 注销按钮 — 点击后弹出确认对话框
 */
class AccountDeletionScreen : Screen {

    /**
     * Builds the whole page on every recomposition. The only inputs that change what is drawn are
     * the model's deleting state and the local showConfirmDialog flag.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel scopes the model to this Screen, so the same instance and its
        // deleting state survive recompositions instead of being recreated each time.
        val model = rememberScreenModel { AccountDeletionScreenModel() }
        // collectAsState subscribes to the model's deleting stream, so each new value recomposes
        // the page and updates the button's enabled state.
        val isDeleting by model.deleting.collectAsState()
        // This flag lives only in remember, not rememberSaveable, so an open dialog is not
        // restored after the composition is recreated, such as after a configuration change.
        var showConfirmDialog by remember { mutableStateOf(false) }

        // The outer column fills the screen. The bar and divider take their natural height, and
        // the scrolling body gets whatever height is left.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground),
        ) {
            // ===== 顶部导航栏 =====
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button is fixed at 40dp so that the trailing spacer in this row can
                // balance it exactly.
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Iconsax.Outline.ArrowLeft,
                        contentDescription = "返回",
                        modifier = Modifier.size(22.dp),
                        tint = SettingsTheme.TopBar.titleText,
                    )
                }
                // weight(1f) gives the title all width not taken by the 40dp button and the 40dp
                // spacer.
                Text(
                    text = "注销账号",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // This empty 40dp slot mirrors the back button's width, so the centred title sits
                // at the true horizontal centre of the bar rather than being shifted right by the
                // button.
                Spacer(Modifier.width(40.dp))
            }

            // A 1dp divider drawn in the top bar's border colour separates the bar from the
            // scrolling body.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))

            // weight(1f) gives the scroll container a bounded height, which verticalScroll needs
            // to scroll at all. Because padding comes after verticalScroll, the 16dp inset scrolls
            // with the content instead of staying fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                // ===== 警告卡片 =====
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 1.dp,
                            shape = RoundedCornerShape(12.dp),
                            spotColor = SettingsTheme.Base.cardShadow,
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(24.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // This column is not given a fill width, so it wraps to its widest child.
                    // CenterHorizontally therefore centres the icon and title against that width,
                    // not against the whole card.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // 警告图标
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(SettingsTheme.Danger.iconBackground),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A 32dp icon inside the 64dp box leaves a 16dp margin on every side.
                            Icon(
                                imageVector = Iconsax.Outline.Danger,
                                contentDescription = "警告",
                                modifier = Modifier.size(32.dp),
                                tint = SettingsTheme.Danger.primary,
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = "注销账号",
                            fontSize = 20.sp,
                            color = SettingsTheme.AccountDeletion.warningTitle,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The 22sp line height keeps wrapped lines of the centred explanation
                        // evenly spaced.
                        Text(
                            text = "注销账号是不可逆操作，请仔细阅读以下说明：",
                            color = SettingsTheme.AccountDeletion.warningBody,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp,
                        )
                    }
                }

                // This 12dp gap separates the warning card from the consequences card.
                Spacer(Modifier.height(12.dp))

                // ===== 后果列表卡片 =====
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 1.dp,
                            shape = RoundedCornerShape(12.dp),
                            spotColor = SettingsTheme.Base.cardShadow,
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column {
                        WarningItem("\u2022 账号一旦注销，将无法恢复")
                        WarningItem("\u2022 你的个人信息将被永久删除")
                        WarningItem("\u2022 你的好友关系和聊天记录将被清除")
                        WarningItem("\u2022 你的荟音积分和会员权益将作废")
                        WarningItem("\u2022 注销后7天内无法使用同一手机号重新注册")
                    }
                }

                // The button below opens the confirmation dialog only. It is disabled while
                // deleting is true, so the dialog cannot be reopened and deletion cannot be
                // requested again until the model reports it has finished.
                Spacer(Modifier.height(24.dp))

                // ===== 注销按钮 =====
                Button(
                    onClick = { showConfirmDialog = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !isDeleting,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SettingsTheme.Danger.primary,
                        disabledContainerColor = SettingsTheme.Danger.disabled,
                    ),
                ) {
                    // The label takes its colour from the Button's content colour, because no
                    // explicit colour is set here.
                    Text(
                        text = "注销账号",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // align(CenterHorizontally) centres only this hint. All other children of the
                // scroll column keep the default start alignment.
                Text(
                    text = "如需帮助，请联系客服。",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = SettingsTheme.Text.tertiary,
                    fontSize = 12.sp,
                )
            }
        }

        // The dialog is composed after the page column, so it is drawn over the page. It exists
        // only while the flag is true.
        if (showConfirmDialog) {
            // onConfirm clears the flag before calling deleteAccount, so the dialog closes on the
            // same tap that starts deletion. onDismiss clears the flag without touching the model.
            IosConfirmDialog(
                title = "确认注销",
                message = "确定要永久注销你的账号吗？此操作不可撤销。",
                confirmText = "确认注销",
                confirmColor = SettingsTheme.Dialog.confirmDanger,
                onConfirm = {
                    showConfirmDialog = false
                    model.deleteAccount()
                },
                onDismiss = { showConfirmDialog = false },
            )
        }
    }

    /** 警告项 */
    @Composable
    private fun WarningItem(text: String) {
        // Each item has 4dp of vertical padding, so adjacent items end up 8dp apart and the first
        // and last get 4dp against the card's 16dp padding.
        Text(
            text = text,
            modifier = Modifier.padding(vertical = 4.dp),
            color = SettingsTheme.AccountDeletion.consequenceText,
            fontSize = 13.sp,
            lineHeight = 22.sp,
        )
    }
}
