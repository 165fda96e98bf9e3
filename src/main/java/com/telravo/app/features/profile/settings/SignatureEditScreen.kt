/*
 * Renders a settings page where the user edits a personal signature capped at 20 characters and
 * saves it through SignatureEditScreenModel. The model's user and saving flows drive the screen:
 * the stored intro seeds a local editable draft, and saving gates the save button. Edits stay
 * local until the button hands the current draft to saveSignature. The back button pops through
 * AppNavigator and never calls the model.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import com.telravo.app.core.util.charCount
import com.telravo.app.core.util.takeChars

/**
 * 修改签名页：20 字限制、保存按钮、canSave 状态切换。
 */
class SignatureEditScreen : Screen {
    @Composable
    override fun Content() {
        val focusManager = LocalFocusManager.current
        // rememberScreenModel keeps the same model instance across recompositions of this screen,
        // so the flows collected below are not recreated on each redraw.
        val model = rememberScreenModel { SignatureEditScreenModel() }
        val user by model.user.collectAsState()
        val saving by model.saving.collectAsState()

        // Keyed on user, so every new user emission (for example a refreshed value after a save)
        // throws away the local draft and reseeds it from the stored intro; a null user seeds an
        // empty string.
        var intro by remember(user) { mutableStateOf(user?.intro ?: "") }
        // Save is enabled only when the draft differs from the stored intro and no save is
        // running. Example: stored "hi" with draft "hi" gives disabled; draft "hi!" gives enabled;
        // while saving is true it is disabled either way. With a null user the check compares ""
        // to null, which is unequal, so the button is enabled.
        val canSave = intro != user?.intro && !saving

        // The whole page gets clearFocusOnTap with the current focus manager, while the text field
        // below is marked with registerImeTapRegion; both take part in how taps affect keyboard
        // focus.
        Column(
            Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Popping here does not call the model, so an unsaved draft is simply dropped.
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = SettingsTheme.TopBar.titleText)
                }
                Text(
                    "修改签名",
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = SettingsTheme.TopBar.titleText,
                    textAlign = TextAlign.Center,
                )
                // Same width as the 40 dp back button, so the weighted title is centred on the
                // whole bar rather than in the space right of the icon.
                Spacer(Modifier.width(40.dp))
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))

            // weight(1f) gives this column all the height left under the top bar and the 1 dp
            // divider.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(16.dp),
            ) {
                // Card
                Box(
                    Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 1.dp,
                            shape = RoundedCornerShape(12.dp),
                            spotColor = SettingsTheme.Base.cardShadow,
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(16.dp),
                ) {
                    Column {
                        Text("个性签名", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = SettingsTheme.Input.labelText)
                        Spacer(Modifier.height(10.dp))
                        // Input whose charCount exceeds 20 is cut to its first 20 with takeChars
                        // instead of being rejected, so an overlong paste keeps its leading part;
                        // the cap runs only on edits, not on the value seeded from user.
                        OutlinedTextField(
                            value = intro,
                            onValueChange = { intro = if (it.charCount() > 20) it.takeChars(20) else it },
                            placeholder = { Text("请输入个性签名") },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(140.dp)
                                .registerImeTapRegion(),
                            singleLine = false,
                            shape = RoundedCornerShape(10.dp),
                            maxLines = 4,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = SettingsTheme.Input.containerBackground,
                                unfocusedContainerColor = SettingsTheme.Input.containerBackground,
                                focusedBorderColor = SettingsTheme.Input.focusedBorder,
                                unfocusedBorderColor = SettingsTheme.Input.unfocusedBorder,
                            ),
                        )
                        Spacer(Modifier.height(4.dp))
                        // Uses the same charCount as the limit, so any text typed or pasted here
                        // shows at most 20/20.
                        Text(
                            "${intro.charCount()}/20",
                            fontSize = 11.sp,
                            color = SettingsTheme.Text.tertiary,
                            modifier = Modifier.align(Alignment.End),
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // Sends the draft as it stands at tap time; while saving is true the button stays
                // disabled, which blocks repeat submits until the model resets that flag.
                Button(
                    onClick = { model.saveSignature(intro) },
                    enabled = canSave,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SettingsTheme.Button.activeBackground,
                        disabledContainerColor = SettingsTheme.Button.disabledBackground,
                    ),
                ) {
                    Text("保存", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
