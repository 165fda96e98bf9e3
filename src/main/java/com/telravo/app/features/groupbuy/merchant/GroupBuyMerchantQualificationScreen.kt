/*
 * Shows a merchant's qualification page: a Voyager screen reads a screen model's state flows and
 * shows a spinner, a retry view, or the submitted materials plus an edit form. The form takes a
 * business license image, its expiry date and industry permits, then submits them through the
 * model. Image picking runs through a bottom sheet that appears whenever the model's pickerTarget
 * is non-null, and the picked photos go back to the model. When the model raises its expired flag,
 * the screen swaps itself for the merchant login screen. Helper composables draw each submitted
 * item with a validity line and status pill, and a shared upload tile.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.api.model.GroupBuyMerchantQualificationData
import com.telravo.app.api.model.GroupBuyMerchantQualificationItem

class GroupBuyMerchantQualificationScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions, so
        // entered values and upload progress survive redraws.
        val screenModel = rememberScreenModel { GroupBuyMerchantQualificationScreenModel() }
        val loading by screenModel.loading.collectAsState()
        val data by screenModel.data.collectAsState()
        val licenseUrl by screenModel.licenseUrl.collectAsState()
        val licenseExpireDate by screenModel.licenseExpireDate.collectAsState()
        val industryUrls by screenModel.industryUrls.collectAsState()
        val uploading by screenModel.uploading.collectAsState()
        val pickerTarget by screenModel.pickerTarget.collectAsState()
        val submitting by screenModel.submitting.collectAsState()
        val error by screenModel.error.collectAsState()
        val expired by screenModel.expired.collectAsState()

        // Keyed on expired, so the effect reruns only when the flag changes; replace rather than
        // push keeps this screen from staying under the login screen in the back stack.
        LaunchedEffect(expired) {
            if (expired) {
                AppNavigator.replace(GroupBuyMerchantLoginScreen())
            }
        }

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "资质材料", onBack = { AppNavigator.pop() })
            when {
                // The spinner only fills the page before the first data arrives; a reload while
                // data exists keeps the current content on screen.
                loading && data == null -> GroupBuyLoading(Modifier.weight(1f))
                // Reached when data is null and nothing is loading: the model's error text is used
                // if non-blank, otherwise a fixed fallback, and the retry action calls load again.
                data == null -> Box(modifier = Modifier.weight(1f)) {
                    GroupBuyEmptyView(
                        message = error?.takeIf { it.isNotBlank() } ?: "加载资质失败",
                        actionText = "重试",
                        onAction = screenModel::load
                    )
                }

                else -> {
                    // The earlier branches already handled a null value, so data is non-null here;
                    // the local val keeps one snapshot for the whole block.
                    val current = data!!
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        CurrentQualificationList(current)
                        if (!current.rejectReason.isNullOrBlank()) {
                            MerchantNoticeBlock(
                                title = "资质被驳回",
                                body = current.rejectReason
                            )
                        }
                        // If the pending change has no submit time, or a blank one, a fixed word
                        // is put into the sentence in its place.
                        if (current.changePending) {
                            MerchantNoticeBlock(
                                title = "资质变更审核中",
                                body = "你的变更已于 ${current.pendingChange?.submitTime.orEmpty().ifBlank { "刚才" }} 提交，审核通过后才会生效。审核期间线上仍展示原资质；如需调整，可在下方修改后重新提交（会覆盖本次申请）。"
                            )
                        }
                        // editable decides between the whole edit form and a read-only hint.
                        // Status 30 changes the notice text here and the button label below.
                        if (current.editable) {
                            MerchantNoticeBlock(
                                title = "注意",
                                body = if (current.auditStatus == 30) {
                                    "已通过商家可以自助换证：提交后进入平台审核，审核通过才生效；审核期间线上继续使用原资质。"
                                } else {
                                    "更新资质后商家会重新进入「待审核」状态，审核期间暂停新的经营动作，请确认无误后再提交。"
                                }
                            )
                            GbMerchantCard {
                                GbMerchantSectionTitle("营业执照")
                                // Both upload tiles read the same uploading flag, so while any
                                // upload runs, both tiles show progress text.
                                UploadBox(
                                    label = if (licenseUrl.isNullOrBlank()) "点击上传营业执照" else "已上传，点击重新上传",
                                    onClick = screenModel::pickLicense,
                                    uploading = uploading
                                )
                                MerchantFormRow(label = "有效期") {
                                    // For example, typing "ab12-3x4" stores "12-34". Anything past
                                    // ten characters is cut. The date format itself is not checked
                                    // here.
                                    MerchantField(
                                        value = licenseExpireDate,
                                        onValueChange = {
                                            // Keep only digits and dashes, at most the length of yyyy-MM-dd.
                                            screenModel.setLicenseExpireDate(
                                                it.filter { char -> char.isDigit() || char == '-' }.take(10)
                                            )
                                        },
                                        placeholder = "yyyy-MM-dd，可留空",
                                        keyboardType = KeyboardType.Number
                                    )
                                }
                            }
                            GbMerchantCard {
                                GbMerchantSectionTitle("行业许可证（选填）")
                                // The label reports how many industry images are held, e.g. "已上传 3
                                // 张" when industryUrls has three entries.
                                UploadBox(
                                    label = if (industryUrls.isEmpty()) "点击上传行业许可证" else "已上传 ${industryUrls.size} 张，点击继续添加",
                                    onClick = screenModel::pickIndustry,
                                    uploading = uploading
                                )
                                // The clear link is shown only when there is at least one industry
                                // image to remove.
                                if (industryUrls.isNotEmpty()) {
                                    Text(
                                        text = "清空行业许可证",
                                        color = GroupBuyColors.accent,
                                        fontSize = 12.sp,
                                        modifier = Modifier.groupBuyClickable { screenModel.clearIndustry() }
                                    )
                                }
                            }
                            MerchantErrorLine(error)
                            // Submitting is blocked while a submit is in flight or an image is
                            // still uploading, so a request cannot go out with a half-finished
                            // upload list.
                            MerchantPrimaryButton(
                                text = if (current.auditStatus == 30) "提交资质变更" else "保存并重新提交审核",
                                enabled = !submitting && !uploading,
                                loading = submitting,
                                onClick = screenModel::submit
                            )
                        } else {
                            Text(
                                text = if (current.auditStatus == 10) "资质正在审核中，暂不支持修改。" else "当前状态暂不支持修改资质。",
                                color = GroupBuyColors.subText,
                                fontSize = 13.sp,
                                lineHeight = 19.sp
                            )
                        }
                    }
                }
            }
        }

        // The sheet exists only while the model holds a picker target. Target "license" allows one
        // image, and any other target allows nine. The camera and video buttons just close the
        // picker without capturing anything.
        if (pickerTarget != null) {
            IosStyleImagePickerSheet(
                visible = true,
                maxSelectCount = if (pickerTarget == "license") 1 else 9,
                onDismiss = screenModel::cancelPicker,
                onCameraClick = { screenModel.cancelPicker() },
                onVideoCameraClick = { screenModel.cancelPicker() },
                onConfirm = { selected -> screenModel.onPhotosPicked(selected) },
                confirmText = "上传"
            )
        }
    }
}

/** 已提交资质列表 */
@Composable
internal fun CurrentQualificationList(data: GroupBuyMerchantQualificationData) {
    // A header row pairs the section title with an audit-status pill. The title takes weight 1f,
    // so the pill sits at the right edge.
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle("已提交材料", modifier = Modifier.weight(1f))
            GbMerchantStatusPill(
                text = gbMerchantAuditText(data.auditStatus),
                color = gbMerchantAuditColor(data.auditStatus)
            )
        }
        // When the list is empty, forEach below draws nothing, so this text is the only content
        // under the header.
        if (data.list.isEmpty()) {
            Text("暂未上传任何资质材料", fontSize = 13.sp, color = GroupBuyColors.hintText)
        }
        data.list.forEach { QualificationItemRow(it) }
    }
}

@Composable
private fun QualificationItemRow(item: GroupBuyMerchantQualificationItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name.ifBlank { item.type }, fontSize = 14.sp, color = GroupBuyColors.titleText)
            // Builds the validity line from two optional parts. With expireDate "X" and daysLeft 5
            // the result is "有效期至 X · 剩余 5 天". With only daysLeft -2 it is "已过期". With no date and
            // a null daysLeft the builder stays empty, and ifBlank turns that into "长期有效".
            val validText = buildString {
                if (item.expireDate.isNotBlank()) append("有效期至 ${item.expireDate}")
                item.daysLeft?.let {
                    if (isNotEmpty()) append(" · ")
                    append(if (it < 0) "已过期" else "剩余 $it 天")
                }
            }.ifBlank { "长期有效" }
            Text(validText, fontSize = 11.sp, color = GroupBuyColors.hintText)
        }
        Spacer(Modifier.width(8.dp))
        // The pill checks the expired flag first. Otherwise a daysLeft of 30 or less, including
        // zero and negative values, gives the near-expiry text and star color. A null daysLeft
        // counts as valid.
        GbMerchantStatusPill(
            text = when {
                item.expired -> "已过期"
                item.daysLeft != null && item.daysLeft <= 30 -> "即将到期"
                else -> "有效"
            },
            color = when {
                item.expired -> GroupBuyColors.accent
                item.daysLeft != null && item.daysLeft <= 30 -> GroupBuyColors.star
                else -> GroupBuyColors.subText
            }
        )
    }
}

@Composable
internal fun UploadBox(label: String, uploading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .groupBuyClickable(onClick)
            .padding(vertical = 22.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // While uploading, the caller's label is replaced by progress text in the hint color;
            // the fixed format hint below does not change.
            Text(
                if (uploading) "上传中…" else label,
                fontSize = 13.sp,
                color = if (uploading) GroupBuyColors.hintText else GroupBuyColors.accent,
                fontWeight = FontWeight.Medium
            )
            Text(
                "支持 JPG / PNG，建议横向拍摄、文字清晰",
                fontSize = 11.sp,
                color = GroupBuyColors.hintText,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
