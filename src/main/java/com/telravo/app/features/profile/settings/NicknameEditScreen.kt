/*
 * Lets the user edit their nickname. The screen model supplies the current user and a saving flag
 * as state flows. The current nickname seeds a local editable copy of the text. Each edit is
 * length-capped and trimmed, and a submit button passes the local text to saveNickname only when
 * it differs from the stored nickname, is not blank and no save is running. The back button in the
 * top bar pops the app navigator.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2

/**
 * 修改昵称页
 */
class NicknameEditScreen : Screen {
    @Composable
    override fun Content() {
        val focusManager = LocalFocusManager.current
        // rememberScreenModel keeps the same model across recompositions for as long as this
        // screen is alive, so the saving and user flows are not recreated on every redraw.
        val screenModel = rememberScreenModel { NicknameEditScreenModel() }
        val user by screenModel.user.collectAsState()
        val saving by screenModel.saving.collectAsState()

        // Keyed on user, so whenever the model emits a different user the local text resets to
        // that user's nickname and any unsaved edits are dropped. A null user gives an empty
        // field.
        var nickname by remember(user) { mutableStateOf(user?.nickname ?: "") }
        // For example, with a stored nickname "Ann": "Ann" gives false, "Anna" gives true, and
        // "Anna" while saving is true gives false. Whitespace-only input never reaches this check,
        // because trimming in the text field turns it into "", which is blank.
        val canSubmit = nickname.isNotBlank() && nickname != user?.nickname && !saving

        // clearFocusOnTap receives the focus manager for the whole page. The text field below is
        // marked with registerImeTapRegion.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager),
        ) {
            // ── 顶栏 ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pressing this button pops the navigator, which leaves the screen without saving
                // anything.
                IconButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier.size(40.dp)
                ) { Icon(Iconsax.Outline.ArrowLeft2, "返回", tint = SettingsTheme.TopBar.titleText, modifier = Modifier.size(24.dp)) }
                Text(
                    text = "修改昵称",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // This spacer matches the 40dp icon button on the left. Because of it, the
                // weighted title is centred on the full bar width and not shifted toward the
                // right.
                Spacer(Modifier.width(40.dp))
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border)
            )

            // weight(1f) lets this column take all the height left below the top bar and the 1dp
            // divider.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(16.dp)
            ) {
                // The order of modifiers matters here. The shadow uses the same 12dp shape, and
                // clip must come before background so the card fill gets rounded corners. The
                // padding comes last so it insets only the content.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(16.dp)
                ) {
                    Column {
                        Text(
                            "昵称",
                            color = SettingsTheme.Input.labelText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(10.dp))
                        // The 20-character check runs on the raw input before trimming. A paste of
                        // 21 characters is rejected as a whole and the old value stays, even if
                        // trimming would shorten it. Trimming on every keystroke means a trailing
                        // space is removed at once: typing "Ann " leaves "Ann". Inner spaces can
                        // only be added by inserting them between existing characters.
                        OutlinedTextField(
                            value = nickname,
                            onValueChange = {
                                if (it.length <= 20) nickname = it.trim()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .registerImeTapRegion(),
                            placeholder = {},
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = SettingsTheme.Input.focusedBorder,
                                unfocusedBorderColor = SettingsTheme.Input.unfocusedBorder,
                                focusedContainerColor = SettingsTheme.Input.containerBackground,
                                unfocusedContainerColor = SettingsTheme.Input.containerBackground
                            )
                        )
                        Spacer(Modifier.height(4.dp))
                        // The counter shows the length of the trimmed text, for example "3/20" for
                        // "Ann". It uses the same 20 as the limit in onValueChange.
                        Text(
                            text = "${nickname.length}/20",
                            modifier = Modifier.align(Alignment.End),
                            color = SettingsTheme.Text.tertiary,
                            fontSize = 11.sp
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // The button sends the local text, not the stored nickname. It stays disabled
                // while canSubmit is false, which also blocks a second tap while a save is
                // running.
                Button(
                    onClick = { screenModel.saveNickname(nickname) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SettingsTheme.Button.activeBackground,
                        disabledContainerColor = SettingsTheme.Button.disabledBackground
                    )
                ) { Text("保存", fontWeight = FontWeight.SemiBold) }

                Spacer(Modifier.height(12.dp))
                Text(
                    text = "昵称修改后即时生效，好友将在聊天列表中看到你的新昵称。",
                    color = SettingsTheme.Text.tertiary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}
