/*
 * Renders a report form for one ReportTarget and hands the chosen reason codes, description,
 * optional contact and uploaded image urls to InformScreenModel.submit. Content reads submitting,
 * blockedMessage and reasons from the model as Compose state. It keeps the reason selection, both
 * text fields and the image list in remembered state, and recomputes whether the form can be
 * submitted on every recomposition. Each picked photo is appended to uploadImages as Pending, and
 * a coroutine per photo runs uploadSingleImage. That function marks the entry Uploading and later
 * swaps it for Done or Failed through setAt, which finds the entry by identity. Only Done entries
 * become image urls, so an image counts toward submission only once its upload has succeeded.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.model.rememberScreenModel
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.BackInterceptor
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.wxpicker.WxImagePickerHost
import com.telravo.app.features.chat.widgets.wxpicker.WxPickerConfig
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft
import io.github.rabehx.iconsax.outline.danger
import kotlinx.coroutines.launch

/**
 * 通用举报页面（用户 / 群聊 / AI 角色 / 商品 / 店铺 / 团购套餐 / 门店）。
 *
 *  - 独立 Screen，自定义顶栏、可返回、可侧滑 / 系统返回
 *  - 支持原因多选（上限由 model 决定）、图片必填
 */
class InformScreen(
    private val reportTarget: ReportTarget,
) : Screen {

    /**
     * Builds the whole page on every recomposition, so derived values such as the uploaded url
     * list and the submit flag are always recomputed from the current state rather than stored.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel keeps a single model for this screen, so reportTarget is only passed
        // in when the model is first created and later recompositions reuse that instance.
        val model = rememberScreenModel { InformScreenModel(reportTarget) }
        // Each of these three flows becomes Compose state, so a new emission from the model
        // recomposes the page, for example a blockedMessage turning the submit button off.
        val submitting by model.submitting.collectAsState()
        val blockedMessage by model.blockedMessage.collectAsState()
        val reasons by model.reasons.collectAsState()
        // Submit and every image upload launch in this scope, which is tied to the composition, so
        // those coroutines are cancelled when Content leaves composition.
        val scope = rememberCoroutineScope()
        val focusManager: FocusManager = LocalFocusManager.current

        // This when is used as an expression and has no else branch, so it compiles only while
        // these seven cases cover every ReportTarget.
        val title = when (reportTarget) {
            is ReportTarget.User -> "举报用户"
            is ReportTarget.Group -> "举报群聊"
            is ReportTarget.AiRole -> "举报角色"
            is ReportTarget.ShopGoods -> "举报商品"
            is ReportTarget.ShopMerchant -> "举报店铺"
            is ReportTarget.GroupBuyDeal -> "举报团购套餐"
            is ReportTarget.GroupBuyStore -> "举报门店"
        }

        // Both values are read from the model on each recomposition; they decide the initial
        // selection, how toggleReason behaves, and the section title suffix.
        val isMultiSelect = model.isMultiSelect
        val maxReasonSelection = model.maxReasonSelection
        // 单选初值取列表首项；多选初值空集。
        val selectedReasonCodes = remember {
            // remember runs this block only once, so reasons here is whatever the flow held at
            // first composition, possibly an empty list; the LaunchedEffect below realigns the
            // selection when the list changes.
            mutableStateOf(
                when {
                    isMultiSelect -> emptySet()
                    else -> reasons.firstOrNull()?.code?.let { setOf(it) } ?: emptySet()
                }
            )
        }
        // reasons 异步加载后可能切换到新列表，同步对齐 selection：
        // 单选时重置为新列表首项；多选时清掉不在新列表内的项。
        LaunchedEffect(reasons) {
            // toSet keeps the order of reasons, so firstOrNull below picks the first reason as it
            // appears on screen.
            val validCodes = reasons.map { it.code }.toSet()
            if (isMultiSelect) {
                // Example: selected {a, c} and a new list [a, b] leave {a}. If none of the
                // selected codes survive, the set becomes empty and submit turns off.
                selectedReasonCodes.value = selectedReasonCodes.value.intersect(validCodes)
            } else {
                // In single select, a non-empty list always resets the choice to its first code,
                // even when the old choice is still valid. An empty list falls through to
                // intersect, which yields an empty set.
                selectedReasonCodes.value = validCodes.firstOrNull()
                    ?.let { setOf(it) } ?: selectedReasonCodes.value.intersect(validCodes)
            }
        }
        // Both strings are passed unchanged to submit. contact stays "" whenever the contact
        // section is hidden.
        val description = remember { mutableStateOf("") }
        val contact = remember { mutableStateOf("") }
        // 图片选择器是否展示
        val showPicker = remember { mutableStateOf(false) }

        // 单选态直接替换；多选态叠加 / 取消，满额时提示
        fun toggleReason(code: String) {
            // A single-select tap always replaces the set, so tapping the selected chip again
            // leaves it selected and the choice can never be cleared.
            if (!isMultiSelect) {
                selectedReasonCodes.value = setOf(code)
                return
            }
            val current = selectedReasonCodes.value
            // Removal is checked before the limit, so a full set can still drop items. Example
            // with a limit of 3: from {a, b, c}, tapping d shows the toast and changes nothing,
            // while tapping b gives {a, c}.
            val next = when {
                current.contains(code) -> current - code
                current.size >= maxReasonSelection -> {
                    AppToast.show("最多选择 $maxReasonSelection 项")
                    current
                }
                else -> current + code
            }
            selectedReasonCodes.value = next
        }

        // 图片上传状态列表（state 始终维护）
        val uploadImages = remember { mutableStateListOf<UploadImageState>() }
        // 当前已上传成功的 url 列表
        val imageUrls = uploadImages.mapNotNull { (it as? UploadImageState.Done)?.url }

        // 提交可用性：原因必选；image 必填时图片上传 Done 数 ≥ 1
        val canSubmit = selectedReasonCodes.value.isNotEmpty() && !submitting && blockedMessage == null &&
            (!model.imageRequired || imageUrls.isNotEmpty())

        // 返回前先 clearFocus 把输入框焦点拔掉，再 pop
        BackInterceptor(true, "inform_screen") {
            // The top-bar back arrow repeats these two steps, so a system back or swipe and a tap
            // on the arrow leave the screen the same way.
            focusManager.clearFocus()
            AppNavigator.pop()
        }

        // IME 弹起联动：imePadding（根容器，键盘抬页）+ clearFocusOnTap（内容区）+
        // registerImeTapRegion（内部 TextField 免清焦）
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .imePadding()
                .navigationBarsPadding(),
        ) {
            // 自定义顶栏：返回按钮 + 居中标题，背景 / title 走 SettingsTheme.TopBar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same clear-focus-then-pop sequence as the back interceptor.
                IconButton(
                    onClick = {
                        focusManager.clearFocus()
                        AppNavigator.pop()
                    },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(
                        Iconsax.Outline.arrowLeft,
                        contentDescription = "返回",
                        tint = SettingsTheme.TopBar.titleText,
                    )
                }
                // The weight makes the title fill the space between the 40dp arrow and the 40dp
                // spacer, so centring the text centres it on the whole bar.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // Mirrors the IconButton width so the title stays centred across the full bar and
                // is not shifted to the right.
                Spacer(modifier = Modifier.width(40.dp))
            }
            // 顶栏底边分隔线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border),
            )

            // 主体内容
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .clearFocusOnTap(focusManager),
            ) {
                // The blocked card only adds a notice. The form stays visible and editable, but
                // the submit flag stays false while blockedMessage is non-null.
                if (blockedMessage != null) {
                    // 禁止举报提示
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SettingsTheme.Base.cardBackground)
                            .padding(16.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(InformDangerBg),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Iconsax.Outline.danger,
                                    contentDescription = "无法举报",
                                    tint = InformDanger,
                                    modifier = Modifier.size(20.dp),
                                )
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("暂时不能举报", color = SettingsTheme.Text.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(modifier = Modifier.height(2.dp))
                                // blockedMessage is a delegated property and cannot be smart-cast
                                // after the null check above, so the elvis operator is needed
                                // here.
                                Text(
                                    blockedMessage ?: "",
                                    color = SettingsTheme.Text.tertiary,
                                    fontSize = 12.sp,
                                    lineHeight = 18.sp,
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                }

                // 顶部提示卡
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(InformDangerBg),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Iconsax.Outline.danger,
                                contentDescription = "提示",
                                tint = InformDanger,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("请如实填写举报信息", color = SettingsTheme.Text.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                "我们会认真核实每一条举报，并在核实后进行处理",
                                color = SettingsTheme.Text.tertiary,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // 举报类型 section（FlowRow 多 chip 横向流式布局）
                // 多选态：标题加多选提示后缀 `（可多选，最多 N 项）`
                val sectionTitle = if (isMultiSelect) {
                    "举报类型（可多选，最多 $maxReasonSelection 项）"
                } else {
                    "举报类型"
                }
                SectionCard(sectionTitle) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each chip shows whether its code is in the current selection and routes
                        // taps through toggleReason, so the single-select and multi-select rules
                        // and the limit toast apply here.
                        reasons.forEach { reason ->
                            InformTypeChip(
                                label = reason.text,
                                selected = selectedReasonCodes.value.contains(reason.code),
                                onClick = { toggleReason(reason.code) },
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // 举报描述 section（多行输入框，描边 / 背景跟随 SettingsTheme.Input）
                SectionCard("举报描述") {
                    Spacer(modifier = Modifier.height(4.dp))
                    // OutlinedTextField 多行（高度 140dp，最多 500 字）
                    OutlinedTextField(
                        value = description.value,
                        onValueChange = { if (it.length <= 500) description.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .registerImeTapRegion(),
                        placeholder = {
                            Text("请描述具体情况", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)
                        },
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = SettingsTheme.Input.focusedBorder,
                            unfocusedBorderColor = SettingsTheme.Input.unfocusedBorder,
                            focusedContainerColor = SettingsTheme.Input.containerBackground,
                            unfocusedContainerColor = SettingsTheme.Input.containerBackground,
                        ),
                        maxLines = 6,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Counts the characters of description. The onValueChange above drops any edit
                    // that would pass 500, so a paste that overflows is rejected whole rather than
                    // cut off.
                    Text(
                        text = "${description.value.length}/500",
                        modifier = Modifier.align(Alignment.End),
                        color = SettingsTheme.Text.tertiary,
                        fontSize = 11.sp,
                    )
                }

                // 联系方式（选填，仅 model.showContact 时展示）
                if (model.showContact) {
                    Spacer(modifier = Modifier.height(16.dp))
                    SectionCard("联系方式（选填）") {
                        // Same rule as the description with a limit of 64: an edit longer than
                        // that is ignored, not truncated.
                        OutlinedTextField(
                            value = contact.value,
                            onValueChange = { if (it.length <= 64) contact.value = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .registerImeTapRegion(),
                            placeholder = {
                                Text("手机号 / 邮箱", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = SettingsTheme.Input.focusedBorder,
                                unfocusedBorderColor = SettingsTheme.Input.unfocusedBorder,
                                focusedContainerColor = SettingsTheme.Input.containerBackground,
                                unfocusedContainerColor = SettingsTheme.Input.containerBackground,
                            ),
                            singleLine = true,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "便于平台核实后回访，不会展示给被举报方",
                            color = SettingsTheme.Text.tertiary,
                            fontSize = 11.sp,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // 图片证据 section
                //   - 空态：一个封面按钮
                //   - 已有图片：FlowRow 缩略图，末尾紧随加号按钮继续追加（最多 9 张）
                // 上传走 OssUploader.uploadWithToken(bytes, key, "report")
                SectionCard(
                    if (model.imageRequired) "图片证据（必填）" else "图片证据（选填）",
                ) {
                    Spacer(modifier = Modifier.height(4.dp))
                    // The two branches never show together: with no entries there is a single
                    // placeholder, otherwise thumbnails followed by the add button.
                    if (uploadImages.isNotEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // onRemove and onRetry both remove by the position idx from this
                            // composition. Uploads still running find their own entry by identity,
                            // so a removal does not send their results to the wrong image.
                            uploadImages.forEachIndexed { idx, state ->
                                UploadImageThumb(
                                    state = state,
                                    onRemove = { uploadImages.removeAt(idx) },
                                    onRetry = {
                                        // 不自动重试，移除该项交给重新选图
                                        uploadImages.removeAt(idx)
                                    },
                                )
                            }
                            // The limit counts every entry, including pending, uploading and
                            // failed ones. At 9 entries the add button disappears, even if some of
                            // them failed.
                            if (uploadImages.size < 9) {
                                AddImageButton(onClick = { showPicker.value = true })
                            }
                        }
                    } else {
                        // required only changes how the placeholder looks; whether images are
                        // required for submission is checked separately against the Done url list.
                        AddImagePlaceholder(
                            required = model.imageRequired,
                            onClick = { showPicker.value = true },
                        )
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // 底部提交按钮
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (canSubmit) InformGradient
                            else Brush.horizontalGradient(listOf(Color(0xFF93C5FD), Color(0xFF93C5FD))),
                        )
                        .clickable(enabled = canSubmit) {
                            // 提交：清除焦点
                            focusManager.clearFocus()
                            // The values below are read at the moment of the tap. The clickable is
                            // only enabled while canSubmit is true, and canSubmit is false while
                            // submitting is true.
                            scope.launch {
                                // reasonCodes keeps the order of the selection set. images
                                // contains only Done urls, so entries that are still uploading or
                                // have failed are left out.
                                model.submit(
                                    reasonText = description.value,
                                    contact = contact.value,
                                    // 单选态传 1 个 / 多选态传全部已选 code
                                    reasonCodes = selectedReasonCodes.value.toList(),
                                    images = imageUrls,
                                )
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner replaces the label for as long as the model reports submitting.
                    if (submitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            text = "提交举报",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "提交后我们会在1-3个工作日内核实处理",
                    color = SettingsTheme.Text.tertiary,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )

                Spacer(modifier = Modifier.height(32.dp))
            }
        }

        // 图片选择器：可选数量为剩余名额，选完后逐张追加并上传
        if (showPicker.value) {
            // Because this Box is composed after the main Column, the picker is drawn on top of
            // the form when it is shown.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The first WxPickerConfig argument is the number of free slots: with 4 entries
                // already in the list, the picker is given 5.
                WxImagePickerHost(
                    visible = showPicker.value,
                    config = WxPickerConfig(9 - uploadImages.size, false, true, "添加"),
                    onDismiss = { showPicker.value = false },
                    onConfirm = { selected ->
                        showPicker.value = false
                        selected.forEach { photo ->
                            val newState: UploadImageState = UploadImageState.Pending(photo.id)
                            // Photos are appended in the order the picker returns them, each
                            // starting as Pending with its photo id.
                            uploadImages.add(newState)
                            // This is the position the upload starts from; it marks that entry
                            // Uploading and finds it again by identity for Done or Failed.
                            val newIdx = uploadImages.size - 1
                            // Every photo gets its own coroutine, so uploads run concurrently and
                            // may finish in any order; each one receives the position its entry
                            // had when it was appended.
                            scope.launch { uploadSingleImage(newIdx, photo, uploadImages) }
                        }
                    },
                )
            }
        }
    }

    /**
     * Runs the upload for one entry: it marks the entry Uploading, loads the bytes, uploads them
     * under the report scope and records Done with the url or Failed with a message. Every outcome
     * after the first write goes through setAt.
     */
    internal suspend fun uploadSingleImage(
        index: Int,
        photo: PhotoItem,
        uploadImages: MutableList<UploadImageState>,
    ) {
        // The index was captured when the item was appended, and the list may have shrunk through
        // removal before this coroutine runs. This guard keeps the write below from throwing
        // IndexOutOfBoundsException when the list is now shorter than the index.
        if (index >= uploadImages.size) return
        // The state moves from Pending to Uploading, then ends as Done with a url or as Failed
        // with a message. The later writes find this Uploading entry again by identity, so removing
        // earlier images while it uploads neither shifts the result onto another image nor writes
        // past the end; a removed entry drops the result.
        val slot = UploadImageState.Uploading()
        // This is the only write by position. From here on the entry is tracked by the identity of
        // slot.
        uploadImages[index] = slot
        try {
            // A null or empty byte array stops the upload and marks the entry Failed, without
            // calling the uploader.
            val bytes = PhotoBytesLoader.loadBytes(photo.id)
            if (bytes == null || bytes.isEmpty()) {
                uploadImages.setAt(slot, UploadImageState.Failed("读取图片失败"))
                return
            }
            // 扩展名取 id 尾缀，仅保留字母数字，缺省 jpg
            val ext = photo.id.substringAfterLast('.', "jpg").lowercase()
                .filter { it.isLetterOrDigit() }
                .takeIf { it.isNotEmpty() } ?: "jpg"
            // The file extension comes from the text after the last dot in the photo id, reduced
            // to lowercase letters and digits, with jpg as the default. Example: an id ending in
            // ".PNG" at position 3 gives report_<millis>_3.png, and an id with no dot gives .jpg.
            val key = "report_${currentTimeMillis()}_$index.$ext"
            // Success stores the returned url as Done, which adds it to the submitted images.
            // Failure stores the uploader's message as Failed.
            when (val result = OssUploader.uploadWithToken(bytes, key, "report")) {
                is OssUploadResult.Success -> uploadImages.setAt(slot, UploadImageState.Done(result.url))
                is OssUploadResult.Failure -> uploadImages.setAt(slot, UploadImageState.Failed(result.message))
            }
        } catch (e: Exception) {
            // The exception is printed only in debug builds; in every build the entry is marked
            // Failed below.
            if (AppConfig.App.debug) {
                println("🟡 [InformScreen] 上传图片失败: ${e.message}")
            }
            // Falls back to a fixed text when the exception has no message, so the Failed state
            // always carries text.
            uploadImages.setAt(slot, UploadImageState.Failed(e.message ?: "上传失败"))
        }
    }

    /**
     * Finds slot by reference equality (===), not equals, so it matches this exact Uploading
     * instance even if other entries compare as equal. If the entry has been removed, indexOfFirst
     * returns -1 and the result is dropped without any write.
     */
    private fun MutableList<UploadImageState>.setAt(slot: UploadImageState, state: UploadImageState) {
        val at = indexOfFirst { it === slot }
        if (at >= 0) this[at] = state
    }
}
