/*
 * Renders the form for creating or editing a role as a Voyager screen, backed by a
 * RoleEditScreenModel and a RoleAssetPickerModel. Content collects the screen model's flows into
 * Compose state and keeps purely visual state locally: the current step, the idea text, the cover
 * prompt and two sheet flags. Edits flow one way, through callbacks into the screen model, and
 * come back as new flow values that trigger recomposition. In edit mode the cover, voice and
 * details sections are stacked on one scrolling page. In create mode one section shows per step,
 * and the bottom bar moves between steps before offering save or publish. Sheets for a local photo
 * or library cover, and a dialog for AI proposals, are layered above the form in the root Box.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.features.aivoice.components.AiGeneratedBadge
import com.telravo.app.api.model.AiVoiceOption
import com.telravo.app.features.airole.voice.VoicePicker
import com.telravo.app.features.airole.voice.VoicePickerTheme
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.telravo.app.core.ui.registerImeTapRegion
import androidx.compose.foundation.Indication
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import kotlin.text.isBlank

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

    /**
     * Reads isEditMode from the screen model on every recomposition to choose between the single
     * stacked page and the stepped flow. The same flag also picks the top-bar title, the bottom
     * buttons and the submit labels.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions. The
        // roleId given to the screen's constructor is captured only when that model is first
        // created.
        val screenModel = rememberScreenModel { RoleEditScreenModel(roleId) }
        // Kept as a separate model and handed only to RoleAssetPickerSheet. The form's own state
        // never reads from it.
        val assetModel = rememberScreenModel { RoleAssetPickerModel() }
        // The photo picker's onConfirm is a plain callback, so this scope is what launches the
        // suspending uploadRoleCover call.
        val scope = rememberCoroutineScope()
        // Each collectAsState turns a screen-model flow into Compose state, so any new value
        // recomposes the parts of the form that read it.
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
        // Compared as a string throughout the form: "compose" drives the idea card's busy state,
        // while "name", "persona", "worldview" and "opening_line" mark which field's polish chip
        // shows a spinner.
        val aiTask by screenModel.aiTask.collectAsState()
        // Nullable; a non-null value is the only trigger for AiProposalDialog at the end of the
        // root Box.
        val aiProposal by screenModel.proposal.collectAsState()

        // Both sheet flags live only in this composition, so leaving the screen resets them to
        // hidden.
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

        // Reads the status-bar inset so the top bar can be pushed below it by padding instead of
        // drawing under the system bar.
        val insets = WindowInsets.statusBars
        // The result is a Dp used as the Column's top padding, so the top bar starts exactly where
        // the status bar ends.
        val topPadding = with(LocalDensity.current) { insets.asPaddingValues().calculateTopPadding() }
        // 整页点空白收键盘
        val focusManager = LocalFocusManager.current
        // Root Box so that the sheets and the proposal dialog declared after the Column are drawn
        // on top of the form. Tapping any blank area clears focus through the shared focus
        // manager.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .clearFocusOnTap(focusManager),
        ) {
            // Stacks the fixed top bar over either the loading spinner or the scrollable form area
            // plus the pinned bottom bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = topPadding)
                    // 整页纵向滚动由表单区（中间段）接管，顶栏 & 底栏固定
            ) {
                // Edit mode passes step -1, which RoleEditTopBar treats as "no dots". In create
                // mode the title is STEP_LABELS[step]; for example, at step 1 it shows the second
                // label, with the middle dot drawn wide.
                RoleEditTopBar(
                    title = if (screenModel.isEditMode) "编辑角色" else STEP_LABELS[step],
                    step = if (screenModel.isEditMode) -1 else step,
                    onBack = { AppNavigator.pop() },
                )

                // 加载中只显示 spinner，不显示表单和底栏。
                if (isLoading) {
                    // Fills all the space below the top bar so the spinner is centred. Neither the
                    // form nor the bottom bar is composed until isLoading turns false.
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
                        // Edit mode ignores step entirely, so its value has no effect here even
                        // though it is still remembered.
                        if (screenModel.isEditMode) {
                            // 编辑模式：无分步，三个 step 组件整页竖排。
                            StepAppearance(
                                coverUrl = coverUrl,
                                isUploading = isUploadingCover,
                                isGenerating = isGeneratingCover,
                                prompt = coverPrompt,
                                onPromptChange = { coverPrompt = it.take(COVER_PROMPT_MAX) },
                                onGenerate = { screenModel.generateCover(coverPrompt) },
                                onOpenLibrary = { showAssetPicker = true },
                                onUpload = { showCoverPicker = true },
                                onClear = { screenModel.onCoverCleared() },
                            )
                            // The same 26dp gap separates every section in the stacked layout.
                            Spacer(Modifier.height(26.dp))
                            // The voice section receives exactly the same arguments as in the
                            // stepped branch, so both layouts stay in sync with the screen model.
                            StepVoice(
                                voices = voices,
                                selectedVoiceType = voiceType,
                                onSelect = { screenModel.onVoiceSelected(it) },
                            )
                            Spacer(Modifier.height(26.dp))
                            // The idea text is cut with take(120) on every change. For example,
                            // pasting 150 characters keeps only the first 120. Composing is true
                            // only while aiTask equals "compose".
                            StepDetails(
                                idea = ideaText,
                                onIdeaChange = { ideaText = it.take(120) },
                                composing = aiTask == "compose",
                                onCompose = { screenModel.composeFromIdea(ideaText) },
                                name = name,
                                onNameChange = { screenModel.onNameChange(it) },
                                persona = persona,
                                onPersonaChange = { screenModel.onPersonaChange(it) },
                                worldview = worldview,
                                onWorldviewChange = { screenModel.onWorldviewChange(it) },
                                openingLine = openingLine,
                                onOpeningLineChange = { screenModel.onOpeningLineChange(it) },
                                aiTask = aiTask,
                                onPolish = { screenModel.polishField(it) },
                            )
                        } else {
                            // 新建模式：按 step 切换一次只显示一组。
                            when (step) {
                                // Step 0: the cover prompt is truncated to COVER_PROMPT_MAX on
                                // every keystroke. The generate callback reads coverPrompt when it
                                // is invoked, so it always sends the latest text.
                                0 -> StepAppearance(
                                    coverUrl = coverUrl,
                                    isUploading = isUploadingCover,
                                    isGenerating = isGeneratingCover,
                                    prompt = coverPrompt,
                                    onPromptChange = { coverPrompt = it.take(COVER_PROMPT_MAX) },
                                    onGenerate = { screenModel.generateCover(coverPrompt) },
                                    onOpenLibrary = { showAssetPicker = true },
                                    onUpload = { showCoverPicker = true },
                                    onClear = { screenModel.onCoverCleared() },
                                )
                                // Step 1. The else branch below catches step 2 and any higher
                                // value, so the details section is the fallback.
                                1 -> StepVoice(
                                    voices = voices,
                                    selectedVoiceType = voiceType,
                                    onSelect = { screenModel.onVoiceSelected(it) },
                                )
                                else -> StepDetails(
                                    idea = ideaText,
                                    onIdeaChange = { ideaText = it.take(120) },
                                    composing = aiTask == "compose",
                                    onCompose = { screenModel.composeFromIdea(ideaText) },
                                    name = name,
                                    onNameChange = { screenModel.onNameChange(it) },
                                    persona = persona,
                                    onPersonaChange = { screenModel.onPersonaChange(it) },
                                    worldview = worldview,
                                    onWorldviewChange = { screenModel.onWorldviewChange(it) },
                                    openingLine = openingLine,
                                    onOpeningLineChange = { screenModel.onOpeningLineChange(it) },
                                    aiTask = aiTask,
                                    onPolish = { screenModel.polishField(it) },
                                )
                            }
                        }

                        // 底部小字：内容审核提醒，编辑模式和新建最后一步显示。
                        if (screenModel.isEditMode || step == LAST_STEP) {
                            // The review notice appears on the same screens that show the save and
                            // publish buttons: edit mode, or create mode at LAST_STEP.
                            Spacer(Modifier.height(16.dp))
                            // Centred across the full width so it lines up under the form rather
                            // than hugging the start edge.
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
                        if (!screenModel.isEditMode && step < LAST_STEP) {
                            // There is no back button on step 0, so the single "next" button takes
                            // the whole row through its weight.
                            if (step > 0) {
                                BottomButton(
                                    label = "上一步",
                                    primary = false,
                                    enabled = true,
                                    onClick = { step -= 1 },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Always enabled, with no validation. This branch only exists while
                            // step < LAST_STEP, so incrementing can carry step to at most
                            // LAST_STEP (0→1→2); the else branch then replaces these buttons.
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
                                onClick = { screenModel.submit(publish = false) { AppNavigator.pop() } },
                                modifier = Modifier.weight(1f),
                            )
                            // Publishing calls submit(publish = true) and passes AppNavigator.pop
                            // as the trailing callback. Both submit buttons are disabled while
                            // isSubmitting, and BottomButton ignores clicks when disabled, so a
                            // second tap cannot start another submit.
                            BottomButton(
                                label = when {
                                    // Checked first, so the in-progress label replaces both the
                                    // edit-mode and create-mode labels while a submit runs.
                                    isSubmitting -> "提交中…"
                                    // Only reached when not submitting; the create-mode label is
                                    // the else fallback.
                                    screenModel.isEditMode -> "保存并发布"
                                    else -> "发布"
                                },
                                primary = true,
                                enabled = !isSubmitting,
                                onClick = { screenModel.submit(publish = true) { AppNavigator.pop() } },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    // Bottom margin under the button row, outside the scrollable area, so it is
                    // always visible.
                    Spacer(Modifier.height(24.dp))
                }
            }

            // 本地相册选封面走 [IosStyleImagePickerSheet]，只选一张，确认后取第一张交给 SM 处理。
            if (showCoverPicker) {
                // Camera callbacks are no-ops and only one image can be picked. On confirm the
                // sheet flag is cleared first, then the first selected item, if any, is uploaded
                // in the screen's scope. An empty selection does nothing because firstOrNull
                // returns null.
                IosStyleImagePickerSheet(
                    visible = true,
                    onDismiss = { showCoverPicker = false },
                    onCameraClick = {},
                    onVideoCameraClick = {},
                    onConfirm = { items ->
                        showCoverPicker = false
                        items.firstOrNull()?.let { scope.launch { uploadRoleCover(screenModel, it) } }
                    },
                    confirmText = "使用",
                    maxSelectCount = 1,
                )
            }

            // 封面图库选取：上传或生成封面中不弹出。
            if (showAssetPicker && !isGeneratingCover && !isUploadingCover) {
                // Hidden whenever a cover is generating or uploading. showAssetPicker itself stays
                // true, so the sheet reappears once both busy flags clear unless it was dismissed.
                // Picking a URL closes the sheet before handing the URL to the screen model.
                RoleAssetPickerSheet(
                    model = assetModel,
                    currentCoverUrl = coverUrl,
                    onDismiss = { showAssetPicker = false },
                    onPick = { url ->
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

/**
 * Upper bound applied with take() to the cover prompt in both layouts. Typing past 120 characters
 * simply drops the overflow.
 */
private const val COVER_PROMPT_MAX = 120

// ── Colour system ────────────────────────────────────────────────────────────
private val InkStrong = Color(0xFF111827)
/**
 * Label colour for section and field headers, and the normal text colour of secondary buttons.
 */
private val InkBody = Color(0xFF4B5563)

/**
 * Used for placeholders and small hint lines. Internal rather than private so it is visible across
 * the module.
 */
internal val InkHint = Color(0xFF9CA3AF)
private val InkFaint = Color(0xFFC0C4CC)
private val FieldBg = Color(0xFFF3F4F6)       // 淡色输入框 / 次按钮底
private val Hairline = Color(0xFFE5E7EB)
/**
 * Brand colour used for text cursors, the loading spinner, the active step dot and the polishing
 * chip.
 */
internal val Accent = Color(0xFF7C5CFF)
/**
 * Marks completed step dots and tints the spinner on the cover overlay.
 */
private val AccentSoft = Color(0xFFB388FF)

/**
 * A step index is a position in this list, from 0 through 2.
 * Only the count and order are used; they define step indices 0 to 2.
 */
internal val STEP_LABELS = listOf("形象", "声音", "设定")
/**
 * Must equal STEP_LABELS.lastIndex. The bottom bar switches to the submit buttons at this step,
 * and the review notice appears only here in create mode.
 */
private const val LAST_STEP = 2

/**
 * Back arrow on the left, title and optional step dots centred in a weighted Column. A 40dp spacer
 * on the right mirrors the back button so the weighted centre lines up with the screen centre.
 */
@Composable
internal fun RoleEditTopBar(
    title: String,
    step: Int,
    onBack: () -> Unit
) {
    // Fixed 56dp height with no vertical padding keeps the bar the same size whether or not the
    // dots row is shown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 12.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Remembered per composition so the clickable keeps a stable interaction source. With
        // indication null, taps show no ripple.
        val iconSource = remember { MutableInteractionSource() }
        // A 40dp circular hit area around the arrow glyph, clipped round, which calls onBack
        // directly.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(999.dp))
                .clickable(interactionSource = iconSource, indication = null, onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "←",
                color = InkStrong,
                fontSize = 20.sp
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = InkStrong,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Any negative step, such as the -1 passed in edit mode, hides both the spacer and the
            // dots.
            if (step >= 0) {
                Spacer(modifier = Modifier.height(6.dp))
                StepDots(step)
            }
        }
        // Symmetric right slot keeps the title optically centered.
        Spacer(modifier = Modifier.size(40.dp))
    }
}

/**
 * Draws one pill per entry in STEP_LABELS. For example, with step 1: index 0 is passed (6dp wide,
 * AccentSoft), index 1 is active (18dp wide, Accent) and index 2 is upcoming (6dp wide, Hairline).
 */
@Composable
private fun StepDots(step: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        repeat(STEP_LABELS.size) { index ->
            val active = index == step
            val passed = index < step
            Box(
                modifier = Modifier
                    .size(width = if (active) 18.dp else 6.dp, height = 6.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(
                        when {
                            active -> Accent
                            passed -> AccentSoft
                            else -> Hairline
                        }
                    )
            )
            // Adds the 5dp gap only between pills, so there is no trailing space after the last
            // one.
            if (index != STEP_LABELS.lastIndex) Spacer(modifier = Modifier.width(5.dp))
        }
    }
}


// Step indicator: a dot per step, joined by short lines; steps up to the current one are drawn stronger.
@Composable
private fun StepDotsLined(step: Int) {
    // For step 1, the connector before index 1 draws at alpha .45 and the one before index 2 at
    // .12. Dots 0 and 1 draw at .85 and dot 2 at .20; only dot 1 grows to 7dp.
    Row(verticalAlignment = Alignment.CenterVertically) {
        STEP_LABELS.indices.forEachIndexed { index, _ ->
            if (index > 0) Box(Modifier.width(16.dp).height(1.dp).background(InkStrong.copy(alpha = if (index <= step) .45f else .12f)))
            // Each dot sits in a fixed 8dp slot, so growing from 5dp to 7dp for the current step
            // does not shift the connectors.
            Box(Modifier.size(8.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(if (index == step) 7.dp else 5.dp).clip(RoundedCornerShape(999.dp)).background(InkStrong.copy(alpha = if (index <= step) .85f else .20f)))
            }
        }
    }
}

/**
 * Wraps CoverSection and adds the AI-generated badge centred 10dp below it. All cover state and
 * callbacks pass through unchanged.
 */
@Composable
private fun StepAppearance(coverUrl: String, isUploading: Boolean, isGenerating: Boolean, prompt: String, onPromptChange: (String) -> Unit, onGenerate: () -> Unit, onOpenLibrary: () -> Unit, onUpload: () -> Unit, onClear: () -> Unit) {
    // The badge sits in a full-width Box with centre alignment, so it is centred regardless of the
    // Column's start alignment.
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) { CoverSection(coverUrl, isUploading, isGenerating, prompt, onPromptChange, onGenerate, onOpenLibrary, onUpload, onClear); Spacer(Modifier.height(10.dp)); Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { AiGeneratedBadge(Modifier, false) } }
}

/**
 * Thin wrapper over VoicePicker with the light theme. A null selection is passed on as an empty
 * string through orEmpty.
 */
@Composable
internal fun StepVoice(voices: List<AiVoiceOption>, selectedVoiceType: String?, onSelect: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // onSelect receives the voice type string chosen in the picker and is forwarded unchanged
        // to the caller.
        VoicePicker(
            voices = voices,
            selectedVoiceType = selectedVoiceType.orEmpty(),
            onSelect = onSelect,
            theme = VoicePickerTheme.Light,
        )
        Spacer(Modifier.height(12.dp))
        // Hint telling the user that skipping the choice falls back to the system default voice.
        Text(
            text = "不选也行，会用系统默认音色",
            color = InkHint,
            fontSize = 11.sp,
        )
    }
}

// — 补细节（角色名 / 人设 / 背景设定 / 开场白） ——————————————
@Composable
internal fun StepDetails(
    idea: String,
    onIdeaChange: (String) -> Unit,
    composing: Boolean,
    onCompose: () -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    persona: String,
    onPersonaChange: (String) -> Unit,
    worldview: String,
    onWorldviewChange: (String) -> Unit,
    openingLine: String,
    onOpeningLineChange: (String) -> Unit,
    aiTask: String,
    onPolish: (String) -> Unit,
) {
    // The idea card comes first, then four FormFields whose polish keys match the aiTask strings
    // compared against them.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // busy mirrors composing, so the card's button shows its spinner and refuses taps while
        // aiTask is "compose".
        ComposeIdeaCard(
            idea = idea,
            onIdeaChange = onIdeaChange,
            busy = composing,
            onGenerate = onCompose,
        )

        Spacer(Modifier.height(22.dp))

        // The only single-line field. Every chip is enabled only while aiTask is empty. For
        // example, with aiTask = "persona" the persona chip spins and the other three chips, plus
        // any field keys, appear disabled.
        FormField(
            label = "角色名",
            value = name,
            onValueChange = onNameChange,
            placeholder = "例如：深夜电台主播",
            maxLength = RoleFieldLimits.NAME,
            singleLine = true,
            onPolish = { onPolish("name") },
            polishing = aiTask == "name",
            polishEnabled = aiTask.isEmpty(),
        )
        Spacer(Modifier.height(18.dp))
        // Polished with the key "persona"; multi-line with the default 96dp minimum height.
        FormField(
            label = "人设",
            value = persona,
            onValueChange = onPersonaChange,
            placeholder = "性格、说话风格、口头禅……写得越具体，聊起来越像",
            maxLength = RoleFieldLimits.PERSONA,
            onPolish = { onPolish("persona") },
            polishing = aiTask == "persona",
            polishEnabled = aiTask.isEmpty(),
        )
        Spacer(Modifier.height(18.dp))
        // Polished with the key "worldview", the same key its polishing flag is compared against.
        FormField(
            label = "背景设定",
            value = worldview,
            onValueChange = onWorldviewChange,
            placeholder = "角色的身份与所处世界，选填",
            maxLength = RoleFieldLimits.WORLDVIEW,
            onPolish = { onPolish("worldview") },
            polishing = aiTask == "worldview",
            polishEnabled = aiTask.isEmpty(),
        )
        Spacer(Modifier.height(18.dp))
        // The key here is "opening_line", with an underscore. It must match the aiTask value for
        // the spinner to show on this field.
        FormField(
            label = "开场白",
            value = openingLine,
            onValueChange = onOpeningLineChange,
            placeholder = "接通后由角色说出的第一句话，选填",
            maxLength = RoleFieldLimits.OPENING_LINE,
            onPolish = { onPolish("opening_line") },
            polishing = aiTask == "opening_line",
            polishEnabled = aiTask.isEmpty(),
        )
    }
}


/**
 * The header row holds the label, an optional polish chip and a length counter such as "12/30"
 * built from value.length and maxLength. maxLength is used here only for that counter text.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    maxLength: Int,
    singleLine: Boolean = false,
    minHeight: Dp = 96.dp,
    onPolish: (() -> Unit)? = null,
    polishing: Boolean = false,
    polishEnabled: Boolean = true,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                text = label,
                color = InkBody,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The chip appears only when a polish callback exists and the field has non-blank
            // text. A whitespace-only value therefore shows no chip.
            if (onPolish != null && value.isNotBlank()) {
                PolishChip(polishing = polishing, enabled = polishEnabled, onClick = onPolish)
                Spacer(Modifier.width(10.dp))
            }
            // Counts UTF-16 characters through String.length, so each Chinese character counts as
            // one.
            Text(text = "${value.length}/$maxLength", color = InkFaint, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        val fieldShape = RoundedCornerShape(14.dp)
        // Single-line fields get a 46dp minimum height, others use minHeight (96dp by default).
        // heightIn lets the box grow with longer text.
        val modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = if (singleLine) 46.dp else minHeight)
                .clip(fieldShape)
                .background(FieldBg)
                .padding(horizontal = 14.dp, vertical = 12.dp)
        // The placeholder is drawn first and the text field on top in the same Box, so typed text
        // overlays the placeholder until value becomes non-empty.
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            if (value.isEmpty()) {
                Text(text = placeholder, color = InkHint, fontSize = 14.sp, lineHeight = 20.sp)
            }
            // The field is unstyled (BasicTextField), so colour, font size and line height come
            // entirely from the TextStyle, with an Accent cursor.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                singleLine = singleLine,
                textStyle = TextStyle(color = InkStrong, fontSize = 14.sp, lineHeight = 20.sp),
                cursorBrush = SolidColor(Accent),
            )
        }
    }
}


/**
 * Three visual states: polishing (tinted Accent background, spinner), enabled (FieldBg), and
 * disabled (faded FieldBg, faint text).
 */
@Composable
private fun PolishChip(
    polishing: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Remembered so the clickable's interaction source survives recomposition. Indication is
    // explicitly null, so no ripple is drawn.
    val source = remember { MutableInteractionSource() }
    androidx.compose.foundation.layout.Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(when {
                    // Polishing is checked before enabled, so a running chip stays highlighted
                    // even though aiTask being non-empty makes polishEnabled false.
                    polishing -> Accent.copy(alpha = 0.14f)
                    enabled -> FieldBg
                    else -> FieldBg.copy(alpha = 0.55f)
                })
                .clickable(
                    interactionSource = source,
                    indication = null as Indication?,
                    // Ignore taps while disabled or while a polish is already running
                    onClick = { if (enabled && !polishing) onClick() },
                ).padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 10dp spinner replaces the sparkle glyph while this chip's polish runs. The label stays
        // the same.
        if (polishing) {
            CircularProgressIndicator(modifier = Modifier.size(10.dp), strokeWidth = 1.5.dp, color = Accent)
        } else {
            Text("✨", fontSize = 10.sp)
        }
        Spacer(Modifier.width(4.dp))
        Text(
            "润色",
            color = when {
                // Text colour follows the same priority as the background: polishing, then
                // enabled, then faint.
                polishing -> Accent
                enabled -> InkBody
                else -> InkFaint
            },
            fontSize = 11.sp,
        )
    }
}


/** 一句话生成整套设定：输入灵感描述，点击生成。 */
@Composable
private fun ComposeIdeaCard(
    idea: String,
    onIdeaChange: (String) -> Unit,
    busy: Boolean,
    onGenerate: () -> Unit,
) {
    // Shows a light card with a heading, a white input box with a placeholder, a full-width
    // generate button and a hint that the results are shown for confirmation first.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF5F3FF))
            .padding(14.dp),
    ) {
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            Text("✨", fontSize = 13.sp)
            Spacer(Modifier.width(6.dp))
            Text(
                "一句话生成整套设定",
                color = InkStrong,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(10.dp))
        Box(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder shows only for an empty idea. The text field is layered over it in
            // the same Box.
            if (idea.isEmpty()) {
                Text(
                    "例如：一个嘴硬心软的江湖郎中",
                    color = InkHint, fontSize = 14.sp, lineHeight = 20.sp,
                )
            }
            BasicTextField(
                value = idea,
                onValueChange = onIdeaChange,
                modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                textStyle = TextStyle(color = InkStrong, fontSize = 14.sp, lineHeight = 20.sp),
                cursorBrush = SolidColor(Accent),
            )
        }
        Spacer(Modifier.height(10.dp))
        // For example, an idea of only spaces is blank, so canGen is false and the button greys
        // out. Any non-blank text while busy is false enables it.
        val canGen = idea.isNotBlank() && !busy
        val genSrc = remember { MutableInteractionSource() }
        // The fill is dark grey while busy, black when generation is allowed and Hairline
        // otherwise. The click handler rechecks canGen, so the disabled colours also mean the taps
        // are ignored.
        Box(
            modifier = Modifier.fillMaxWidth().height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    when {
                        busy -> Color(0xFF4B5563)
                        canGen -> Color.Black
                        else -> Hairline
                    },
                )
                .clickable(interactionSource = genSrc, indication = null) {
                    // Guards the tap itself, because the clickable modifier stays attached in
                    // every state.
                    if (canGen) onGenerate()
                },
            contentAlignment = Alignment.Center,
        ) {
            // While busy, a white spinner with the "generating" text replaces the "AI 生成" label.
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        Modifier.size(12.dp), Color.White, strokeWidth = 1.5.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("生成中…", color = Color.White, fontSize = 14.sp)
                }
            } else {
                Text(
                    "AI 生成",
                    color = if (canGen) Color.White else InkHint,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Small footnote under the button, shown in every state of the card.
        Text(
            "生成结果会先给你确认，不会直接覆盖已经填好的内容",
            color = InkHint, fontSize = 10.sp, lineHeight = 14.sp,
        )
    }
}


/**
 * 1dp vertical line between cover actions. fillMaxSize inside the 42dp row makes it span the row's
 * full height.
 */
@Composable
private fun CoverActionDivider() {
    Box(
        Modifier
            .width(1.dp)
            .fillMaxSize()
            .background(Hairline),
    )
}

/**
 * Fill priority is loading, then disabled (transparent), then primary (black), then transparent.
 * The label colour follows the same order, and the font weight depends only on primary.
 */
@Composable
private fun CoverAction(
    label: String,
    primary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showSpinner: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    // Local alias for showSpinner, used for both the fill and the spinner branch.
    val showLoading = showSpinner
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                when {
                    showLoading -> InkBody
                    !enabled -> Color.Transparent
                    primary -> Color.Black
                    else -> Color.Transparent
                },
            )
            // No ripple; disabled actions swallow the click.
            .clickable(interactionSource = interaction, indication = null) {
                // The clickable stays attached when disabled, so this check is what drops the tap.
                if (enabled) onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (showLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    color = Color.White,
                    strokeWidth = 1.5.dp,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = label,
                color = when {
                    // White text stays readable against the InkBody fill shown while loading;
                    // otherwise disabled wins over primary, as the fill turns transparent.
                    showLoading -> Color.White
                    !enabled -> InkFaint
                    primary -> Color.White
                    else -> InkBody
                },
                fontSize = 13.sp,
                fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}


/**
 * Pill-shaped 48dp button. The disabled grey overrides the primary black for both the fill and the
 * text colour.
 */
@Composable
internal fun BottomButton(
    label: String,
    primary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    // 点击回调按 enabled/onClick 缓存；禁用时点击不触发 onClick。
    val click = remember(enabled, onClick) { { if (enabled) onClick() } }
    // The caller's modifier comes first, so weights such as weight(1f) from the bottom bar apply
    // before the height, clip and background.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(
                when {
                    // Disabled state is checked first, so a disabled primary button looks
                    // identical to a disabled secondary one.
                    !enabled -> Color(0xFFE5E7EB)
                    primary -> Color.Black
                    else -> FieldBg
                },
            )
            .clickable(interactionSource = interaction, indication = null, onClick = click),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = when {
                !enabled -> InkFaint
                primary -> Color.White
                else -> InkBody
            },
            fontSize = 15.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/*
 * This file shows part of RoleEditScreen.kt: the cover section of the role editor,
 * with the portrait preview, the prompt field and the row of cover actions.
 * Members used here, declared in other parts:
 *
 * @Composable
 * private fun CoverActionDivider()
 *
 * @Composable
 * private fun CoverAction(label: String, highlighted: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier, loading: Boolean = false)
 */

@Composable
private fun CoverSection(
    coverUrl: String,
    isUploading: Boolean,
    isGenerating: Boolean,
    prompt: String,
    onPromptChange: (String) -> Unit,
    onGenerate: () -> Unit,
    onOpenLibrary: () -> Unit,
    onUpload: () -> Unit,
    onClear: () -> Unit,
) {
    // 上传或生成期间禁用封面操作
    val busy = isUploading || isGenerating
    // Blocks generation with an empty or whitespace-only prompt, or while either operation runs.
    // For example, prompt "  " with nothing busy still gives false.
    val canGenerate = prompt.isNotBlank() && !busy
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // ---- 标题行 ----
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Section heading, weighted so the hint text is pushed to the end of the row.
            Text(
                "形象",
                color = InkBody,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Hint that the image serves as the full-screen background, with the avatar used when
            // no cover is set.
            Text("全屏流的背景图，不设则用头像兜底", color = InkFaint, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        // ---- 预览：3:4 比例 ----
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(14.dp))
                .background(FieldBg),
            contentAlignment = Alignment.Center,
        ) {
            // A non-blank URL is loaded through Coil's AsyncImage with ContentScale.Fit inside the
            // 3:4 box, so the whole image shows, letterboxed on FieldBg when the ratios differ.
            if (coverUrl.isNotBlank()) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = "角色形象",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,  // 完整显示，不被裁切
                )
            } else {
                // Empty-state text shown when coverUrl is blank.
                Text("还没有形象", color = InkHint, fontSize = 13.sp)
            }
            // 生成/上传中：蒙层 + 提示
            if (busy) {
                // Darkens the preview while busy. If generating and uploading were both true, the
                // generating message is the one shown.
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = AccentSoft,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = if (isGenerating) "AI 正在画，约 20 秒…" else "上传中…",
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // 有图时才显示清除角标
            if (coverUrl.isNotBlank() && !busy) {
                // The clear badge appears only with a cover and nothing busy, so a cover cannot be
                // cleared mid-upload or mid-generation. Its click calls onClear directly.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd).padding(8.dp)
                        .size(26.dp).clip(RoundedCornerShape(999.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onClear,
                        ),
                    contentAlignment = Alignment.Center,
                ) { Text("✕", color = Color.White.copy(alpha = 0.88f), fontSize = 12.sp) }
            }
        }
        // Gap between the preview and the prompt box.
        Spacer(Modifier.height(10.dp))
        // ---- Prompt 输入框：多行可换行，不是单行小方块 ----
        // heightIn 给最小高度但允许自动长高，输入/粘贴长描述不会把文字挤出框外
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(FieldBg)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // 占位符在前、输入框在后（同层）：输入文字压在占位之上，不会被吞。
            if (prompt.isEmpty()) {
                // Uses the same font size and line height as the text field, so the placeholder
                // and typed text line up exactly.
                Text(
                    "描述你想要的画面，例如：夜晚的天台，霓虹灯牌下的少年背影",
                    color = InkHint,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
            // onPromptChange is where the caller applies the COVER_PROMPT_MAX cut, so this field
            // shows whatever the caller stores.
            BasicTextField(
                value = prompt,
                onValueChange = onPromptChange,
                modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                textStyle = TextStyle(color = InkStrong, fontSize = 13.sp, lineHeight = 19.sp),
                cursorBrush = SolidColor(Accent),
            )
        }
        // Gap between the prompt box and the action row.
        Spacer(Modifier.height(8.dp))
        // ---- 操作按钮行：平分宽度 ----
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(FieldBg),
        ) {
            // Label priority: the generating text, then "AI 生成" when no cover exists, otherwise
            // the regenerate text. It is the only primary action, and it is enabled only by
            // canGenerate.
            CoverAction(
                label = if (isGenerating) "生成中…" else if (coverUrl.isBlank()) "AI 生成" else "重新生成",
                primary = true,
                enabled = canGenerate,
                onClick = onGenerate,
                modifier = Modifier.weight(1f),
                showSpinner = isGenerating,
            )
            // Dividers sit between the three equally weighted actions, so each action takes a
            // third of the remaining width.
            CoverActionDivider()
            // The library action is disabled while busy, matching the asset sheet's own busy check
            // in Content.
            CoverAction(
                label = "我的库",
                primary = false,
                enabled = !busy,
                onClick = onOpenLibrary,
                modifier = Modifier.weight(1f),
            )
            CoverActionDivider()
            // Shows the "uploading" label only during an upload. During a generation it is just
            // disabled, because busy covers both cases.
            CoverAction(
                label = if (isUploading) "上传中…" else "上传",
                primary = false,
                enabled = !busy,
                onClick = onUpload,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
