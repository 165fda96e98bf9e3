package com.telravo.app.features.airole.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.AiVoiceOption
import com.telravo.app.features.airole.voice.VoicePicker
import com.telravo.app.features.airole.voice.VoicePickerTheme

/**
 * Grey used for secondary hint text.
 */
internal val InkHint = Color(0xFF9CA3AF)

@Composable
internal fun StepVoice(voices: List<AiVoiceOption>, selectedVoiceType: String?, onSelect: (String?) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The selected voice type is passed as the picker's selected id, and null stands for no
        // choice.
        VoicePicker(
            voices = voices,
            selectedVoiceId = selectedVoiceType,
            onSelect = onSelect,
            theme = VoicePickerTheme.light,
        )
        Spacer(Modifier.height(12.dp))
        // This hint matches the null case: leaving the voice unselected is allowed.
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
    // aiTaskEmpty is the same value for every field: true only when aiTask is the empty string.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ComposeIdeaCard(
            idea = idea,
            onIdeaChange = onIdeaChange,
            composing = composing,
            onCompose = onCompose,
        )

        Spacer(Modifier.height(22.dp))

        // Each field sends the same key to onPolish that it compares with aiTask, so only the
        // field whose key equals aiTask is marked as polishing. If a key here and its comparison
        // differ, that field never shows as polishing.
        FormField(
            label = "角色名",
            value = name,
            onValueChange = onNameChange,
            placeholder = "例如：深夜电台主播",
            maxLength = 50,
            singleLine = true,
            onPolish = { onPolish("name") },
            polishing = aiTask == "name",
            aiTaskEmpty = aiTask.isEmpty(),
        )
        Spacer(Modifier.height(18.dp))
        FormField(
            label = "人设",
            value = persona,
            onValueChange = onPersonaChange,
            placeholder = "性格、说话风格、口头禅……写得越具体，聊起来越像",
            maxLength = 1000,
            onPolish = { onPolish("persona") },
            polishing = aiTask == "persona",
            aiTaskEmpty = aiTask.isEmpty(),
        )
        Spacer(Modifier.height(18.dp))
        FormField(
            label = "背景设定",
            value = worldview,
            onValueChange = onWorldviewChange,
            placeholder = "角色的身份与所处世界，选填",
            maxLength = 1000,
            onPolish = { onPolish("worldview") },
            polishing = aiTask == "worldview",
            aiTaskEmpty = aiTask.isEmpty(),
        )
        Spacer(Modifier.height(18.dp))
        // The key here is "opening_line", not the label, so aiTask must hold this exact string
        // while this field is being polished.
        FormField(
            label = "开场白",
            value = openingLine,
            onValueChange = onOpeningLineChange,
            placeholder = "接通后由角色说出的第一句话，选填",
            maxLength = 255,
            onPolish = { onPolish("opening_line") },
            polishing = aiTask == "opening_line",
            aiTaskEmpty = aiTask.isEmpty(),
        )
    }
}
