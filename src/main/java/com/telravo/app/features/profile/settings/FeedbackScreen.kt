/*
 * Renders a feedback form screen with a back-and-title top bar, a row of feedback-type chips, a
 * content field capped at 500 characters, an optional contact field and a submit button. The text
 * values and the selected type key live in remembered Compose state inside Content. The submitting
 * flag comes from FeedbackScreenModel. Those local values and the flag together decide whether the
 * button is enabled. Pressing it passes the trimmed content, the trimmed contact and the chosen
 * type key to the model's submit. Taps outside the inputs clear focus, while both text fields
 * register themselves as IME tap regions.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import androidx.compose.foundation.clickable

/** 建议反馈：反馈类型 chips、内容/联系方式输入框、提交按钮态。 */
class FeedbackScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one FeedbackScreenModel for this Voyager screen, so
        // recomposition reuses the same model and its submitting flow.
        val model = rememberScreenModel { FeedbackScreenModel() }
        // Reading the collected state through a delegate makes Content recompose whenever
        // submitting changes. That is how the button switches to its disabled look during a
        // submission.
        val submitting by model.submitting.collectAsState()

        // These values use plain remember rather than rememberSaveable, so they hold across
        // recompositions only. Typed text is not written to a saved instance state bundle.
        var content by remember { mutableStateOf("") }
        var contact by remember { mutableStateOf("") }
        // A chip is highlighted only when its option key equals this value, so the form starts
        // with the option whose key is "bug" selected, if one exists.
        var selectedType by remember { mutableStateOf("bug") }
        // 仅内容 >= 5 且未提交中才可提交
        val submitEnabled = content.trim().length >= 5 && !submitting
        // The focus manager is read here so the page-level tap modifier below can clear focus from
        // whichever field holds it.
        val focusManager = LocalFocusManager.current

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager), // 点“提交”等非输入区真正收起键盘
        ) {
            // ───── 顶栏：返回 + 居中标题 ─────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = SettingsTheme.TopBar.iconTint,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Text(
                    "建议反馈",
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                // This 40dp spacer mirrors the 40dp back button, so the weighted title is centred
                // on the whole bar rather than on the space to the right of the icon.
                Spacer(Modifier.width(40.dp))
            }
            // A 1dp full-width box draws the divider under the top bar.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border),
            )

            // weight(1f) gives the form column all the height left under the top bar and divider.
            // The column does not scroll, so its content must fit that space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(16.dp),
            ) {
                // The shadow is applied before clip so it is drawn outside the rounded shape.
                // Reversing the order would clip the shadow away together with the corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(16.dp),
                ) {
                    Column {
                        Text("反馈类型", color = SettingsTheme.Text.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        // 类型 chip 同一行展示
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // One chip is emitted per entry of feedbackTypeOptions, in list order,
                            // and a click stores that entry's key. The Row neither wraps nor
                            // scrolls, so all options share one line of the card's width.
                            feedbackTypeOptions.forEach { option ->
                                FeedbackTypeChip(
                                    label = option.label,
                                    selected = selectedType == option.key,
                                    onClick = { selectedType = option.key },
                                )
                            }
                        }

                        Spacer(Modifier.height(16.dp))
                        Text("反馈内容", color = SettingsTheme.Text.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        // The fixed 160dp height together with maxLines = 8 keeps the field the
                        // same size, and longer text scrolls inside it instead of growing the
                        // card.
                        OutlinedTextField(
                            value = content,
                            onValueChange = { if (it.length <= 500) content = it },
                            // 注册为键盘避让区
                            modifier = Modifier.fillMaxWidth().height(160.dp).registerImeTapRegion(),
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = SettingsTheme.Input.focusedBorder,
                                unfocusedBorderColor = SettingsTheme.Input.unfocusedBorder,
                                focusedContainerColor = SettingsTheme.Input.containerBackground,
                                unfocusedContainerColor = SettingsTheme.Input.containerBackground,
                            ),
                            maxLines = 8,
                            placeholder = { Text("请详细描述你的问题、建议或期望…", fontSize = 13.sp) },
                        )
                        Spacer(Modifier.height(4.dp))
                        // The counter shows the raw length, so leading and trailing spaces count
                        // toward 500. The enable check and submit both use the trimmed text
                        // instead. For example, "  hi  " shows 6/500 but has a trimmed length of
                        // 2, so the button stays disabled.
                        Text(
                            "${content.length}/500",
                            color = SettingsTheme.Text.tertiary,
                            fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.End),
                        )

                        Spacer(Modifier.height(16.dp))
                        Text("联系方式（选填）", color = SettingsTheme.Text.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        // The contact field has no length limit and singleLine keeps it on one
                        // line. It is optional because the enable rule ignores it.
                        OutlinedTextField(
                            value = contact,
                            onValueChange = { contact = it },
                            // 注册为键盘避让区
                            modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = SettingsTheme.Input.focusedBorder,
                                unfocusedBorderColor = SettingsTheme.Input.unfocusedBorder,
                                focusedContainerColor = SettingsTheme.Input.containerBackground,
                                unfocusedContainerColor = SettingsTheme.Input.containerBackground,
                            ),
                            singleLine = true,
                            placeholder = { Text("邮箱、微信或其他联系方式", fontSize = 13.sp) },
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))
                // Content and contact are trimmed at the moment of the click, while the type is
                // sent as its key rather than its label. Nothing here clears the fields
                // afterwards.
                Button(
                    onClick = { model.submit(content.trim(), contact.trim(), selectedType) },
                    enabled = submitEnabled,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SettingsTheme.Feedback.submitButtonBg,
                        disabledContainerColor = SettingsTheme.Feedback.submitButtonDisabledBg,
                    ),
                ) {
                    Text("提交反馈", color = SettingsTheme.Feedback.submitButtonText, fontWeight = FontWeight.SemiBold)
                }

                Spacer(Modifier.height(12.dp))
                // The footer note is centred inside the form column by its own alignment,
                // independent of the card and button above, which fill the width.
                Text(
                    text = "我们重视每一条反馈，通常会在1-3个工作日内回复。",
                    color = SettingsTheme.Text.tertiary,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
        }
    }
}

@Composable
private fun FeedbackTypeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) Color.White else SettingsTheme.Text.secondary,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) SettingsTheme.Button.activeBackground else SettingsTheme.Input.containerBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}
