package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * 新建 / 编辑角色表单页（同一个页面复用，靠 [isEditMode] 切换，EDIT 模式不显示步骤进度）。
 *
 *  - 整体布局：顶栏（返回 + 步骤标题 + 步骤指示） → 3 步表单区（封面 → 音色 → 详情）
 *    → 底栏两按钮并排
 *  - 步骤 3 详情：创意 → AI 编写；角色名 / 角色定位 / 世界观 / 开场白
 *
 * 业务规则：
 *  - 「下一步」永远可点
 *  - 提交成功后 pop 返回
 */
class RoleEditScreen(
    /** 角色 id；默认空串。 */
    private val roleId: String = "",
) : Screen {

    @Composable
    override fun Content() {
        // roleId is read only when the model is first created, and edit versus create mode is
        // taken from screenModel.isEditMode rather than decided here.
        val screenModel = rememberScreenModel { RoleEditScreenModel(roleId) }
        // The asset picker keeps its own screen model, so its state survives the sheet being
        // closed and opened again instead of being rebuilt on each opening.
        val assetModel = rememberScreenModel { RoleAssetPickerModel() }
        val scope = rememberCoroutineScope()
        val coverUrl by screenModel.coverUrl.collectAsState()
        val name by screenModel.name.collectAsState()
        val persona by screenModel.persona.collectAsState()
        val worldview by screenModel.worldview.collectAsState()
        val openingLine by screenModel.openingLine.collectAsState()
        val voiceType by screenModel.voiceType.collectAsState()
        val voices by screenModel.voices.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isSubmitting by screenModel.isSubmitting.collectAsState()
        val isUploadingCover by screenModel.isUploadingCover.collectAsState()
        val isGeneratingCover by screenModel.isGeneratingCover.collectAsState()
        val aiTask by screenModel.aiTask.collectAsState()
        val aiProposal by screenModel.proposal.collectAsState()

        // There are two separate flags: one for the local album sheet (showCoverPicker) and one
        // for the role asset library sheet (showAssetPicker).
        var showCoverPicker by remember { mutableStateOf(false) }
        var showAssetPicker by remember { mutableStateOf(false) }
        // ideaText 只是用户输入暂存，本地状态不进 SM。
        var ideaText by remember { mutableStateOf("") }
        // 三步表单分步：0 封面 / 1 音色 / 2 详情。
        //  - 编辑模式不显示步骤进度，所有内容在一个滚动页内常驻，不参与分步。
        //  - 新建模式分步填，最后一步底部「发布」提交。
        var step by remember { mutableStateOf(0) }
        // AI 生图按钮把封面描述传给 SM.generateCover——prompt 本地状态，不进 SM（同 ideaText）。
        var coverPrompt by remember { mutableStateOf("") }

        // The status bar height is turned into top padding so the top bar starts below the status
        // bar, while the white Box background still reaches behind it.
        val insets = WindowInsets.statusBars
        val topPadding = with(LocalDensity.current) { insets.asPaddingValues().calculateTopPadding() }
        // 整页点空白收键盘
        val focusManager = LocalFocusManager.current
        // clearFocusOnTap sits on the outer Box, so a tap on any empty area, including the sheets
        // and dialog drawn inside it, clears text focus.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .clearFocusOnTap(focusManager),
        ) {
            // This Column does not scroll itself. Only the weighted middle section scrolls, which
            // keeps the top bar and bottom bar in place.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = topPadding)
                    // 整页纵向滚动由表单区（中间段）接管，顶栏 & 底栏固定
            ) {
                // Edit mode passes step -1 to the top bar, and the step indicator is driven by
                // that value. In create mode step always indexes STEP_LABELS within 0..2, because
                // 上一步 appears only when step > 0 and 下一步 only when step < 2.
                RoleEditTopBar(
                    title = if (screenModel.isEditMode) "编辑角色" else STEP_LABELS[step],
                    step = if (screenModel.isEditMode) -1 else step,
                    onBack = { AppNavigator.pop() },
                )

                // 加载中只显示 spinner，不显示表单和底栏。
                if (isLoading) {
                    // fillMaxSize here fills only the space left under the top bar, so the spinner
                    // is centred within it and neither the form nor the bottom bar is shown.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Accent)
                    }
                } else {
                    // 中间段：表单区，内容超出时纵向滚动。
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp),
                    ) {
                        // In edit mode all three parts are stacked and step stays at 0. The audit
                        // notice below still shows, because its condition also checks isEditMode.
                        if (screenModel.isEditMode) {
                            // 编辑模式：无分步，三个 step 组件整页竖排。
                            StepAppearance(
                                coverUrl = coverUrl,
                                isUploading = isUploadingCover,
                                isGeneratingCover = isGeneratingCover,
                                coverPrompt = coverPrompt,
                                onCoverPromptChange = { coverPrompt = it.take(120) },
                                onGenerateCover = { screenModel.generateCover(coverPrompt) },
                                onPickImage = { showAssetPicker = true },
                                onConfirmImage = { showCoverPicker = true },
                                onCleared = { screenModel.onCoverCleared() },
                            )
                            Spacer(Modifier.height(26.dp))
                            StepVoice(
                                voices = voices,
                                selected = voiceType,
                                onSelect = { screenModel.onVoiceSelected(it) },
                            )
                            Spacer(Modifier.height(26.dp))
                            // aiTask feeds both isComposing (matched against "compose") and
                            // aiPolishingField. One value therefore marks whichever AI job is
                            // running, whether it is the whole-idea compose or a single field
                            // being polished.
                            StepDetails(
                                ideaText = ideaText,
                                onIdeaText = { ideaText = it.take(120) },
                                isComposing = aiTask == "compose",
                                onCompose = { screenModel.composeFromIdea(ideaText) },
                                name = name,
                                onName = { screenModel.onName(it) },
                                persona = persona,
                                onPersona = { screenModel.onPersona(it) },
                                worldview = worldview,
                                onWorldview = { screenModel.onWorldview(it) },
                                openingLine = openingLine,
                                onOpeningLine = { screenModel.onOpeningLine(it) },
                                aiPolishingField = aiTask,
                                onPolish = { screenModel.polishField(it) },
                            )
                        } else {
                            // 新建模式：按 step 切换一次只显示一组。
                            when (step) {
                                // These callbacks repeat the edit-mode branch one for one. A
                                // change to either branch has to be made in both, or the two modes
                                // will behave differently.
                                0 -> StepAppearance(
                                    coverUrl = coverUrl,
                                    isUploading = isUploadingCover,
                                    isGeneratingCover = isGeneratingCover,
                                    coverPrompt = coverPrompt,
                                    onCoverPromptChange = { coverPrompt = it.take(120) },
                                    onGenerateCover = { screenModel.generateCover(coverPrompt) },
                                    onPickImage = { showAssetPicker = true },
                                    onConfirmImage = { showCoverPicker = true },
                                    onCleared = { screenModel.onCoverCleared() },
                                )
                                1 -> StepVoice(
                                    voices = voices,
                                    selected = voiceType,
                                    onSelect = { screenModel.onVoiceSelected(it) },
                                )
                                else -> StepDetails(
                                    ideaText = ideaText,
                                    onIdeaText = { ideaText = it.take(120) },
                                    isComposing = aiTask == "compose",
                                    onCompose = { screenModel.composeFromIdea(ideaText) },
                                    name = name,
                                    onName = { screenModel.onName(it) },
                                    persona = persona,
                                    onPersona = { screenModel.onPersona(it) },
                                    worldview = worldview,
                                    onWorldview = { screenModel.onWorldview(it) },
                                    openingLine = openingLine,
                                    onOpeningLine = { screenModel.onOpeningLine(it) },
                                    aiPolishingField = aiTask,
                                    onPolish = { screenModel.polishField(it) },
                                )
                            }
                        }

                        // 底部小字：内容审核提醒，编辑模式和新建最后一步显示。
                        if (screenModel.isEditMode || step == 2) {
                            // The audit notice appears on the last create step and throughout edit
                            // mode, which are exactly the cases where the submit buttons are
                            // visible.
                            Spacer(Modifier.height(16.dp))
                            Text(
                                text = "提交后会经过内容审核，含有违规信息会被退回",
                                modifier = Modifier.fillMaxWidth(),
                                color = InkHint,
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 16.sp,
                            )
                        }

                        // 底部留呼吸空间，避免最后一段贴底 button 太挤
                        Spacer(Modifier.height(24.dp))
                    }

                    // 底栏：编辑模式「仅保存」「保存并发布」两按钮；新建模式「存草稿」「发布」+「上一步」「下一步」
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // 新建模式中间步 → 显示「上一步 / 下一步」，最后一步或编辑模式 → 保存 / 发布两按钮。
                        // 两套按钮共用底栏——主色（下一步 / 发布）始终靠右。
                        if (!screenModel.isEditMode && step < 2) {
                            // On step 0 there is no back button, so 下一步 takes the whole row
                            // through weight(1f) and step can never drop below 0.
                            if (step > 0) {
                                BottomButton(
                                    label = "上一步",
                                    primary = false,
                                    enabled = true,
                                    onClick = { step -= 1 },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // This only ever raises step from 0 to 1 or from 1 to 2. Once step
                            // reaches 2, this branch is replaced by the save/publish pair and the
                            // when above falls to its else branch (details).
                            BottomButton(
                                label = "下一步",
                                primary = true,
                                enabled = true,
                                onClick = { step += 1 },
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // 仅保存 / 存草稿：不发布。
                            BottomButton(
                                label = if (screenModel.isEditMode) "仅保存" else "存草稿",
                                primary = false,
                                enabled = !isSubmitting,
                                onClick = { screenModel.submit(isPublished = false) { AppNavigator.pop() } },
                                modifier = Modifier.weight(1f),
                            )
                            // While isSubmitting is true, both this button and 存草稿 / 仅保存 are
                            // disabled, so a second submit cannot start. The lambda given to
                            // submit pops this screen.
                            BottomButton(
                                label = when {
                                    // isSubmitting is checked first, so the in-progress text
                                    // replaces both the edit label and the create label.
                                    isSubmitting -> "提交中…"
                                    screenModel.isEditMode -> "保存并发布"
                                    else -> "发布"
                                },
                                primary = true,
                                enabled = !isSubmitting,
                                onClick = { screenModel.submit(isPublished = true) { AppNavigator.pop() } },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    // This gap keeps the bottom buttons off the bottom edge of the screen.
                    Spacer(Modifier.height(24.dp))
                }
            }

            // 本地相册选封面走 [IosStyleImagePickerSheet]，只选一张，确认后取第一张交给 SM 处理。
            if (showCoverPicker) {
                // visible is fixed to true because the enclosing if already controls whether the
                // sheet is shown. The sheet is closed before the pick is handed on, and an empty
                // selection makes no call.
                IosStyleImagePickerSheet(
                    visible = true,
                    onDismiss = { showCoverPicker = false },
                    onPreviewClick = {},
                    onCameraSent = {},
                    onConfirm = { items ->
                        showCoverPicker = false
                        items.firstOrNull()?.let { scope.launch { screenModel.onCoverPicked(it) } }
                    },
                    confirmText = "使用",
                    maxSelection = 1,
                )
            }

            // 封面图库选取：上传或生成封面中不弹出。
            if (showAssetPicker && !isGeneratingCover && !isUploadingCover) {
                // The showAssetPicker flag is not cleared while a cover upload or generation is
                // running. The sheet is only held back, so it appears by itself once both
                // isGeneratingCover and isUploadingCover turn false.
                RoleAssetPickerSheet(
                    model = assetModel,
                    selectedUrl = coverUrl,
                    onDismiss = { showAssetPicker = false },
                    onConfirm = { url ->
                        showAssetPicker = false
                        screenModel.onCoverPicked(url)
                    },
                )
            }

            // AI 编辑建议弹窗——polishField（每字段独立按钮）和 composeFromIdea（全局按钮）共用，
            // proposal 非空 = AI 刚回结果、弹框亮起；applyProposal / dismissProposal 二选一对应「全部采纳」/「跳过」。
            aiProposal?.let { proposal ->
                AiProposalDialog(
                    proposal = proposal,
                    onApply = { screenModel.applyProposal() },
                    onDismiss = { screenModel.dismissProposal() },
                )
            }
        }
    }
}
