/*
 * Renders the profile-completion step: it collects nickname, avatar, gender, birthday and three
 * busy flags from CompleteProfileScreenModel as Compose state, and sends every edit back through
 * the model's handlers. Two local flags open the image picker sheet and the birthday dialog. Both
 * overlays are composed after the scaffold so they draw on top of it. The finish button is enabled
 * only when nickname, birthday and gender are filled and no upload, submit or exit is running.
 * Submission and the back action are left to the model.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.user

class CompleteProfileScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this Voyager screen, so its state is not rebuilt
        // on each recomposition.
        val model = rememberScreenModel { CompleteProfileScreenModel() }
        // Each collectAsState subscribes to one model flow, and any new value recomposes Content.
        val nickname by model.nickname.collectAsState()
        val portrait by model.portrait.collectAsState()
        val gender by model.gender.collectAsState()
        val birthday by model.birthday.collectAsState()
        val uploading by model.uploading.collectAsState()
        val submitting by model.submitting.collectAsState()
        val exiting by model.exiting.collectAsState()

        // The nickname is trimmed first, so "  " counts as empty while " a " passes. The avatar is
        // not required. Any busy flag disables the button, which blocks a second tap while a
        // request is in flight.
        val canSubmit = nickname.trim().isNotEmpty()
            && birthday.isNotBlank()
            && gender.isNotBlank()
            && !submitting
            && !uploading
            && !exiting

        // Overlay visibility is plain remembered UI state, not model state, so it resets if
        // Content leaves composition.
        var showPicker by remember { mutableStateOf(false) }
        var showBirthdayPicker by remember { mutableStateOf(false) }

        MaterialTheme {
            LoginV2Scaffold(
                brandHeightFraction = 0.23f,
                brand = {
                    LoginV2BackButton(
                        onClick = { model.exitToLogin() },
                        modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(start = 8.dp, top = 6.dp),
                    )
                    Column(
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 22.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        LoginV2HeaderTitle(text = "完善信息")
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "让大家更好的认识你",
                            color = AppTheme.LoginV2.helpText,
                            fontSize = 13.sp,
                        )
                    }
                },
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The uploading flag is passed so the avatar can show progress. A tap only
                    // opens the picker sheet, and the upload itself starts from its onConfirm.
                    AvatarPicker(
                        portraitPath = portrait,
                        uploading = uploading,
                        onClick = { showPicker = true },
                    )

                    // The field shows model.nickname, so whatever onNicknameChange stores is
                    // exactly what the user sees.
                    LoginInputField(
                        icon = Iconsax.Outline.user,
                        value = nickname,
                        onValueChange = model::onNicknameChange,
                        placeholder = "请输入昵称（最多20字）",
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done,
                    )

                    // Tapping the row only raises the flag. The dialog itself is composed further
                    // down.
                    BirthdayRow(
                        value = birthday,
                        onClick = { showBirthdayPicker = true },
                    )

                    // Gender codes: "1" male, "2" female
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A block is selected when the stored code equals its own code. Both
                        // blocks use weight 1f, so they split the row evenly.
                        GenderBlock(
                            label = "男",
                            selected = gender == "1",
                            modifier = Modifier.weight(1f),
                            onClick = { model.onGenderChange("1") },
                        )
                        GenderBlock(
                            label = "女",
                            selected = gender == "2",
                            modifier = Modifier.weight(1f),
                            onClick = { model.onGenderChange("2") },
                        )
                    }
                }

                Spacer(Modifier.height(28.dp))

                // isLoading mirrors submitting, while enabled is already false during submission
                // through canSubmit.
                LoginV2PrimaryButton(
                    text = "完成",
                    enabled = canSubmit,
                    isLoading = submitting,
                    onClick = { model.submit() },
                    modifier = Modifier.padding(horizontal = 28.dp),
                )

                Spacer(Modifier.height(24.dp))
            }
        }

        // The sheet is always composed, and its visible flag decides whether it shows. The camera
        // option closes the sheet and shows a toast that points the user to the album instead. The
        // video option only closes it.
        IosStyleImagePickerSheet(
            visible = showPicker,
            onDismiss = { showPicker = false },
            onCameraClick = {
                showPicker = false
                AppToast.show("请从相册选择头像")
            },
            onVideoCameraClick = { showPicker = false },
            onConfirm = { items ->
                showPicker = false
                items.firstOrNull()?.let { model.changeAvatar(it.id) }
            },
            confirmText = "选择",
            maxSelectCount = 1,
        )

        // The dialog exists only while the flag is true, so each opening starts again from the
        // current birthday value.
        if (showBirthdayPicker) {
            BirthdayPickerDialog(
                initialValue = birthday,
                onDismiss = { showBirthdayPicker = false },
                onConfirm = { birthdayValue ->
                    model.onBirthdayChange(birthdayValue)
                    showBirthdayPicker = false
                },
            )
        }
    }
}
