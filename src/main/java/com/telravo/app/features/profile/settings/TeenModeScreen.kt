/*
 * Shows a settings page where the user turns teen mode on or off, and asks for the payment
 * password before any change is applied. The stored flag is read once into local state and drives
 * the switch and the extra notice shown when the mode is on. Tapping the switch does not change it
 * directly. The tap records the requested value and opens PaymentPasswordSheet. Only that sheet's
 * onVerified callback updates the state, writes the setting through SettingsManager and shows a
 * toast, so a dismissed sheet leaves both the switch and the stored value as they were.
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * Voyager screen with no constructor arguments, so all of its state lives inside Content and is
 * rebuilt each time the screen is composed anew.
 */
class TeenModeScreen : Screen {
    companion object {
        /**
         * Preference key shared by the read in Content and the write in onVerified, so both always
         * refer to the same stored flag.
         */
        private const val KEY_TEEN_MODE = "teen_mode_enabled"
    }

    @Composable
    override fun Content() {
        // Read once and remembered, so later recompositions do not read the store again; the
        // default is false when nothing has been saved yet.
        val teenModePref = remember { SettingsManager.get(KEY_TEEN_MODE, false) }
        // Seeded from the stored value and changed afterwards only by onVerified, which keeps what
        // the switch shows in step with what was saved.
        var teenModeEnabled by remember { mutableStateOf(teenModePref) }
        var showPaymentSheet by remember { mutableStateOf(false) }
        // Holds the value the user asked for while the sheet is open. Each tap sets it before the
        // sheet opens, so a value left over from a dismissed sheet is overwritten on the next
        // attempt.
        var pendingEnabled by remember { mutableStateOf(false) }

        Column(modifier = Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground)) {
            Row(modifier = Modifier.fillMaxWidth().background(SettingsTheme.TopBar.background).statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Popping needs no save step, because the only write happens once the password is
                // verified.
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) { Cute3DArrowIcon(color = SettingsTheme.TopBar.iconTint, modifier = Modifier.size(20.dp)) }
                Text(text = "青少年模式", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = SettingsTheme.TopBar.titleText, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                // Takes the same 40dp width as the back button, so the weighted title stays
                // centred across the whole bar.
                Spacer(Modifier.width(40.dp))
            }
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))

            // weight(1f) makes the scrolling area fill the height left below the top bar and
            // divider.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)
            ) {
                // Info banner
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.PrivacyBanner.background)
                        .padding(16.dp)
                ) {
                    Text(
                        text = "开启青少年模式后，部分功能将受到限制，帮助你更好地管理使用时间。",
                        fontSize = 13.sp,
                        color = SettingsTheme.PrivacyBanner.text,
                        lineHeight = 20.sp
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Teen mode toggle
                Box(modifier = Modifier.fillMaxWidth().shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow).clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground).border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                            Text(text = "青少年模式", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = SettingsTheme.Text.primary)
                            Spacer(Modifier.height(2.dp))
                            Text(text = "开启后限制部分功能使用", fontSize = 11.sp, color = SettingsTheme.Text.tertiary, lineHeight = 16.sp)
                        }
                        // checked stays bound to teenModeEnabled, so the thumb does not move on
                        // tap. For example, with the mode off, a tap passes true, which sets
                        // pendingEnabled to true and opens the sheet while the switch still shows
                        // off.
                        Switch(
                            checked = teenModeEnabled,
                            onCheckedChange = { pendingEnabled = it; showPaymentSheet = true },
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

                // This notice appears only after a verified switch to on, because it reads the
                // applied state and not the pending one.
                if (teenModeEnabled) {
                    Spacer(Modifier.height(16.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(SettingsTheme.PrivacyBanner.background)
                            .padding(16.dp)
                    ) {
                        Text(
                            text = "未成年禁止充值",
                            fontSize = 14.sp,
                            color = SettingsTheme.PrivacyBanner.text,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))

                Text(text = "青少年模式仅影响本设备，不会同步到其他设备。", fontSize = 12.sp, color = SettingsTheme.Text.tertiary, modifier = Modifier.padding(horizontal = 4.dp))
            }

            // The sheet is composed after the scrolling column, inside the outer Column, and is
            // shown only while the flag is set. Dismissing it only clears that flag.
            if (showPaymentSheet) {
                PaymentPasswordSheet(
                    onDismiss = { showPaymentSheet = false },
                    onVerified = {
                        showPaymentSheet = false
                        teenModeEnabled = pendingEnabled
                        SettingsManager.put(KEY_TEEN_MODE, pendingEnabled)
                        AppToast.show(if (pendingEnabled) "青少年模式已开启" else "青少年模式已关闭")
                    }
                )
            }
        }
    }
}

/** 顶栏返回箭头 */
@Composable
private fun Cute3DArrowIcon(color: Color, modifier: Modifier = Modifier) {
    // contentDescription gives screen readers a label for the back button, which has no text of
    // its own.
    Icon(Iconsax.Outline.ArrowLeft, contentDescription = "返回", tint = color, modifier = modifier)
}
