package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.shop.components.ShopPickerHost
import com.telravo.app.features.shop.components.ShopUploadGrid
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage
import kotlinx.coroutines.launch

/** 商家举报页. */
class GroupBuyStoreReportScreen(
    private val storeId: String,
    private val storeName: String = "",
    private val storeCover: String = "",
    private val storeAddress: String = "",
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // ScreenModel 按 storeId 区分.
        val model = rememberScreenModel(tag = "groupbuy_store_report:$storeId") {
            GroupBuyStoreReportScreenModel(storeId)
        }
        val submitting by model.submitting.collectAsState()
        val submitted by model.submitted.collectAsState()
        val scope = rememberCoroutineScope()
        val focus = LocalFocusManager.current

        val selectedReasons = remember { mutableStateListOf<String>() }
        var description by remember { mutableStateOf("") }
        var contactInfo by remember { mutableStateOf("") }
        var agreed by remember { mutableStateOf(false) }

        // 上传图与选图 picker.
        var pickerVisible by remember { mutableStateOf(false) }
        val uploadImages = remember { mutableStateListOf<ShopUploadImage>() }

        // Only rows that carry a URL are submitted. Pending, uploading or failed rows add nothing
        // here.
        val uploadUrls = uploadImages.mapNotNull { it.urlOrNull }
        // Submit is blocked both by the button's enabled flag and by a check in onSubmit while any
        // row is Pending or Uploading.
        val hasUploadingNow = uploadImages.any { it is ShopUploadImage.Pending || it is ShopUploadImage.Uploading }
        // This must match the entry in ReportReasons exactly, or the required-description rule
        // never applies.
        val hasOtherSelected = selectedReasons.contains("其他")

        // submitted 变为 true 时弹 toast 并返回.
        LaunchedEffect(submitted) {
            // The effect also runs on first composition with false. This guard makes the toast and
            // pop happen only when submitted turns true.
            if (submitted) {
                AppToast.show("举报已提交，平台会尽快核实")
                navigator.pop()
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.PageBg),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .navigationBarsPadding(),
            ) {
                // 头部.
                GroupBuyTopBar(
                    title = "举报商家",
                    onBack = { navigator.pop() },
                )

                // weight(1f) gives the scroll area only the height left over, so the submit bar
                // below stays pinned. imePadding on the parent lifts both above the keyboard.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                        .clearFocusOnTap(focus),
                ) {
                    // 商家信息头部.
                    StoreReportHeader(
                        storeName = storeName,
                        storeCover = storeCover,
                        storeAddress = storeAddress,
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // 举报类型多选.
                    ReportSection(title = "举报类型", subtitle = "可多选，最多 5 项") {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            ReportReasons.forEach { reason ->
                                val checked = selectedReasons.contains(reason)
                                ReportReasonChip(
                                    label = reason,
                                    checked = checked,
                                    onClick = {
                                        if (selectedReasons.contains(reason)) {
                                            selectedReasons.remove(reason)
                                        } else if (selectedReasons.size >= 5) {
                                            AppToast.show("最多选择 5 项")
                                        } else {
                                            selectedReasons.add(reason)
                                        }
                                    },
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // 详细描述 (选填, 选"其他"必须填).
                    ReportSection(
                        title = "问题描述",
                        subtitle = if (hasOtherSelected) "选择「其他」时必须说明具体情况" else "补充时间、经过等细节，能帮助平台更快核实",
                    ) {
                        OutlinedTextField(
                            value = description,
                            onValueChange = { if (it.length <= 500) description = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(124.dp)
                                .registerImeTapRegion(),
                            textStyle = TextStyle(
                                color = GroupBuyColors.TitleText,
                                fontSize = 14.sp,
                            ),
                            placeholder = {
                                Text(
                                    text = "请描述具体情况",
                                    color = GroupBuyColors.HintText,
                                )
                            },
                            singleLine = false,
                            maxLines = 6,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = GroupBuyColors.Accent,
                                unfocusedBorderColor = GroupBuyColors.Divider,
                                focusedContainerColor = GroupBuyColors.PageBg,
                                unfocusedContainerColor = GroupBuyColors.PageBg,
                                cursorColor = GroupBuyColors.Accent,
                            ),
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The count is String.length, so it counts UTF-16 units and uses the same
                        // measure as the 500 limit above.
                        Text(
                            text = "${description.length}/500",
                            modifier = Modifier.align(Alignment.End),
                            color = GroupBuyColors.HintText,
                            fontSize = 11.sp,
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // 上传凭证.
                    ReportSection(
                        title = "上传凭证",
                        subtitle = "选填，最多 6 张。消费记录、聊天截图、现场照片都可以",
                    ) {
                        // This cap of 6 must match the 6 used to compute the picker's maxCount
                        // below. That count never drops under 1, so 4 images allow 2 more and a
                        // full grid still asks for 1.
                        ShopUploadGrid(
                            uploads = uploadImages,
                            max = 6,
                            onAdd = { pickerVisible = true },
                            onRemove = { idx ->
                                if (idx in uploadImages.indices) uploadImages.removeAt(idx)
                            },
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // 联系方式 (选填).
                    ReportSection(title = "联系方式", subtitle = "选填。手机号或微信号，便于平台核实后回访") {
                        OutlinedTextField(
                            value = contactInfo,
                            onValueChange = { if (it.length <= 64) contactInfo = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .registerImeTapRegion(),
                            textStyle = TextStyle(
                                color = GroupBuyColors.TitleText,
                                fontSize = 14.sp,
                            ),
                            placeholder = {
                                Text(
                                    text = "请输入联系方式",
                                    color = GroupBuyColors.HintText,
                                )
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = GroupBuyColors.Accent,
                                unfocusedBorderColor = GroupBuyColors.Divider,
                                focusedContainerColor = GroupBuyColors.PageBg,
                                unfocusedContainerColor = GroupBuyColors.PageBg,
                                cursorColor = GroupBuyColors.Accent,
                            ),
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // 真实性承诺.
                    ReportAgreement(
                        checked = agreed,
                        onToggle = { agreed = !agreed },
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    Text(
                        text = "平台会在 1-3 个工作日内核实处理。同一商家每天只能举报一次。",
                        color = GroupBuyColors.HintText,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )

                    Spacer(modifier = Modifier.height(16.dp))
                }

                // 提交按钮 sticky 在底部.
                ReportSubmitBar(
                    enabled = selectedReasons.isNotEmpty() &&
                        agreed &&
                        !hasUploadingNow,
                    submitting = submitting,
                    onSubmit = {
                        if (submitting) return@ReportSubmitBar
                        if (selectedReasons.isEmpty()) {
                            AppToast.show("请选择举报类型")
                            return@ReportSubmitBar
                        }
                        // 校验: 选了「其他」必须有描述
                        if (hasOtherSelected && description.isBlank()) {
                            // The enabled state does not check this rule, so the button can look
                            // active and still stop here with a toast when "其他" is picked and the
                            // description is blank or only whitespace.
                            AppToast.show("选择「其他」时请补充举报说明")
                            return@ReportSubmitBar
                        }
                        if (hasUploadingNow) {
                            AppToast.show("图片正在上传，请稍候")
                            return@ReportSubmitBar
                        }
                        if (!agreed) {
                            // This is the last gate. Past it the reasons are copied with toList,
                            // description and contact are trimmed, and only finished image URLs
                            // are sent.
                            AppToast.show("请先勾选真实性承诺")
                            return@ReportSubmitBar
                        }
                        focus.clearFocus()
                        model.submit(
                            selectedReasons = selectedReasons.toList(),
                            description = description.trim(),
                            uploadImages = uploadUrls,
                            contactInfo = contactInfo.trim(),
                        )
                    },
                )
            }

            // 图片选择器.
            ShopPickerHost(
                visible = pickerVisible,
                maxCount = (6 - uploadImages.size).coerceAtLeast(1),
                onDismiss = { pickerVisible = false },
                onPicked = { picked ->
                    pickerVisible = false
                    picked.forEach { item ->
                        val row = ShopUploadImage.Pending(item.id)
                        // The Pending row goes in before the upload starts, so hasUploadingNow
                        // turns true at once and submit stays blocked until every row settles.
                        uploadImages += row
                        // Each picked image uploads in its own coroutine, so uploads run side by
                        // side and may finish in any order. The scope belongs to this composition,
                        // so leaving the screen cancels uploads still running.
                        scope.launch {
                            val finalRow = shopUploadPickedImage(
                                item = item,
                                bizCode = "groupbuy_report",
                                prefix = "store_report",
                            )
                            // Rows are matched by identity, not equality, so this replaces exactly
                            // the row added for this pick even if other rows were removed or
                            // inserted while the upload ran. If the user removed that row first,
                            // idx is -1 and the result is dropped.
                            val idx = uploadImages.indexOfFirst { it === row }
                            if (idx >= 0) uploadImages[idx] = finalRow
                        }
                    }
                },
            )
        }
    }
}
