/*
 * Renders a selectable list of voice options, with optional category tabs and sample playback.
 * VoicePicker owns two pieces of state: the URL of the sample that is playing and the chosen
 * category. It derives each row's flags from those and passes them down to VoiceCategoryTab and
 * VoiceRow, which only draw and report taps. Selection is not stored here: the caller supplies
 * selectedVoiceType and receives voiceType values through onSelect.
 */
package com.telravo.app.features.airole.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.AiVoiceOption
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.AudioPlayer
import com.telravo.app.core.media.AudioPlayerListener
import com.telravo.app.core.ui.AppToast

@Composable
fun VoicePicker(
    voices: List<AiVoiceOption>,
    selectedVoiceType: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "音色",
    hint: String = "再点一次已选中的音色可取消选择",
    theme: VoicePickerTheme = VoicePickerTheme.Dark
) {
    // An empty string means no sample is playing. The row flags, the preview toggle and both
    // player callbacks all read or reset this value.
    var playingUrl by remember { mutableStateOf("") }
    // Kept in remember so recomposition reuses one AudioPlayer instead of building a new one each
    // pass. The listener resets playingUrl when playback ends or fails, so the row's icon returns
    // to ▶.
    val player = remember {
        AudioPlayer().apply {
            setListener(object : AudioPlayerListener {
                override fun onCompleted() {
                    playingUrl = ""
                }

                override fun onError(message: String) {
                    playingUrl = ""
                }
            })
        }
    }

    // The Unit key makes this run once, when the picker leaves the composition. Each call sits in
    // its own runCatching, so a failing stop() still lets the listener be cleared and no callback
    // writes state afterwards.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { player.stop() }
            runCatching { player.setListener(null) }
        }
    }

    var selectedCategory by remember { mutableStateOf(VoiceCategory.ALL) }

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // The hint is drawn only together with the title, so passing an empty title hides both.
        if (title.isNotEmpty()) {
            Text(
                text = title,
                color = theme.title,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = hint,
                color = theme.hint,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(10.dp))
        }

        // With no voices, return@Column skips the tabs and rows, but the title block above is
        // still shown.
        if (voices.isEmpty()) {
            Text(
                text = "暂无可选音色，将使用默认音色",
                color = theme.hint,
                fontSize = 12.sp
            )
            return@Column
        }

        // Category tabs (only show if multiple categories exist)
        val categories = VoiceCategory.entries.filter { it.matches(voices) }
        // With one matching category or fewer, the tabs are hidden and filtering uses whatever
        // selectedCategory holds, which starts as ALL.
        if (categories.size > 1) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                categories.forEach { category ->
                    VoiceCategoryTab(
                        label = category.label,
                        selected = selectedCategory == category,
                        theme = theme,
                        onClick = { selectedCategory = category }
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // Filter voices by selected category
        val filteredVoices = voices.filter { selectedCategory.matches(it) }

        // The row's onSelect reports the voice's voiceType whether or not that row is already
        // selected, so any unselect-on-second-tap behaviour depends on what the caller does with
        // the value.
        filteredVoices.forEach { voice ->
            val isSelected = selectedVoiceType == voice.voiceType
            val canPreview = voice.sampleUrl.isNotBlank()
            // The canPreview check matters because blank is also the idle value. A voice with an
            // empty sampleUrl would otherwise equal the idle playingUrl "" and show the stop icon.
            val isPlaying = playingUrl == voice.sampleUrl && canPreview

            VoiceRow(
                name = voice.name,
                tag = voice.tag,
                gender = voice.gender,
                selected = isSelected,
                playing = isPlaying,
                canPreview = canPreview,
                theme = theme,
                onSelect = { onSelect(voice.voiceType) },
                onPreview = {
                    if (playingUrl == voice.sampleUrl) {
                        // A second tap on the row that is playing stops it and returns to idle.
                        // return@VoiceRow leaves only this lambda, so play() is not called again.
                        runCatching { player.stop() }
                        playingUrl = ""
                        return@VoiceRow
                    }
                    runCatching { player.play(voice.sampleUrl) }
                        .onSuccess { playingUrl = voice.sampleUrl }
                        .onFailure {
                            // The console message appears only in debug builds. The toast and the
                            // state reset always happen.
                            if (AppConfig.App.debug) {
                                println("🟡 [VoicePicker] 试听失败: ${it.message}")
                            }
                            AppToast.show("试听失败")
                            playingUrl = ""
                        }
                }
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Pill-shaped filter tab. A 999.dp corner radius is larger than half the tab's height, so the ends
 * become fully round. indication = null removes the ripple, and the selected state is shown only
 * by colours and weight.
 */
@Composable
private fun VoiceCategoryTab(
    label: String,
    selected: Boolean,
    theme: VoicePickerTheme,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) theme.tabBgSelected else theme.tabBg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 14.dp, vertical = 6.dp)
    ) {
        Text(
            text = label,
            color = if (selected) theme.tabTextSelected else theme.tabText,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * One voice entry: name, gender label and tag on the left, an optional preview button and a check
 * mark on the right.
 */
@Composable
private fun VoiceRow(
    name: String,
    tag: String,
    gender: Int,
    selected: Boolean,
    playing: Boolean,
    canPreview: Boolean,
    theme: VoicePickerTheme,
    onSelect: () -> Unit,
    onPreview: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) theme.rowBgSelected else theme.rowBg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onSelect
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the text column take all spare width, which pushes the preview button
        // and check mark to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = name.ifBlank { "未命名音色" },
                    color = if (selected) theme.rowTextSelected else theme.rowText,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
                // 性别标记（gender: 1=女, 2=男）
                val gText = when (gender) {
                    1 -> "女声"
                    2 -> "男声"
                    else -> ""
                }
                // For gender values other than 1 and 2 the label and its spacer are both left out,
                // so no empty gap appears after the name.
                if (gText.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = gText,
                        color = theme.meta,
                        fontSize = 10.sp
                    )
                }
            }
            // The tag line and its spacer appear only for a non-blank tag.
            if (tag.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = tag,
                    color = theme.meta,
                    fontSize = 11.sp
                )
            }
        }

        // The preview button is a clickable inside the clickable row. A tap on the button goes to
        // onPreview and does not also select the voice.
        if (canPreview) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(theme.actionBg)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onPreview
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The button shows ■ while this row's sample is the one in playingUrl, and ▶
                // otherwise.
                Text(
                    text = if (playing) "■" else "▶",
                    color = theme.actionText,
                    fontSize = 11.sp
                )
            }
        }

        // The check mark appears only for the row whose voiceType equals selectedVoiceType.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = "✓",
                color = theme.check,
                fontSize = 14.sp
            )
        }
    }
}
