package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.ui.registerImeTapRegion

private val InkStrong = Color(0xFF111827)
private val InkBody = Color(0xFF4B5563)
private val InkHint = Color(0xFF9CA3AF)
private val InkFaint = Color(0xFFC0C4CC)
private val FieldBg = Color(0xFFF3F4F6)
private val Accent = Color(0xFF7C5CFF)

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
            // The polish chip is shown only when there is non-blank text to polish.
            if (onPolish != null && value.isNotBlank()) {
                PolishChip(polishing = polishing, polishEnabled = polishEnabled, onPolish = onPolish)
                Spacer(Modifier.width(10.dp))
            }
            // This counter counts UTF-16 units, so an emoji counts as 2. Input is not capped here:
            // maxLength only feeds this text, and any limit must be applied by the caller in
            // onValueChange.
            Text(text = "${value.length}/$maxLength", color = InkFaint, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        val fieldShape = RoundedCornerShape(14.dp)
        val modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = if (singleLine) 46.dp else minHeight)
                .clip(fieldShape)
                .background(FieldBg)
                .padding(horizontal = 14.dp, vertical = 12.dp)
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn under the field in the same Box and only while the value is
            // empty. Its matching 14sp/20sp style lines it up with the first line of input.
            if (value.isEmpty()) {
                Text(text = placeholder, color = InkHint, fontSize = 14.sp, lineHeight = 20.sp)
            }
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
