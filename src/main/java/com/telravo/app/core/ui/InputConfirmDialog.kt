/*
 * Draws a modal confirmation dialog with a title, an optional message, zero or more editable
 * fields, an error line and a cancel/confirm button row. InputConfirmDialog owns no field state:
 * each keystroke goes up through onFieldChange with the field key, and the caller must pass back
 * updated fields for the text to change. The busy flag locks the dialog by disabling the buttons,
 * outside dismissal and editing, and it swaps the confirm label. FieldBox renders one field, trims
 * input to its length limit and shows a counter near that limit.
 */
package com.telravo.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Design-system dialog with optional editable fields.
 *
 * `message` is shown above the input fields.
 */
@Composable
fun InputConfirmDialog(
    title: String,
    fields: List<InputDialogField>,
    onFieldChange: (String, String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    message: String = "",
    error: String = "",
    confirmText: String = "确定",
    confirmEnabled: Boolean = true,
    busy: Boolean = false,
    danger: Boolean = false,
    autoFocus: Boolean = true
) {
    // The requester is remembered so the same instance survives recomposition, and the effect and
    // the first field's modifier share it.
    val focusRequester = remember { FocusRequester() }
    // The effect re-runs only when the first field's key or autoFocus changes; a change in busy
    // alone does not request focus again.
    LaunchedEffect(fields.firstOrNull()?.key, autoFocus) {
        if (autoFocus && fields.isNotEmpty() && !busy) {
            // requestFocus throws if the requester is not yet attached to a focusable node, so the
            // failure is swallowed.
            runCatching { focusRequester.requestFocus() }
        }
    }
    // While busy, back presses and outside taps are ignored, so the dialog cannot close
    // mid-operation.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // With the platform width turned off, the width comes from here: at most 340dp, otherwise
        // the full window, inset 26dp on each side.
        Surface(
            modifier = Modifier
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .padding(horizontal = 26.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = title,
                    color = DialogTitleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
                // Blank or whitespace-only messages add neither the text nor its spacer, so the
                // layout stays tight.
                if (message.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    // In danger mode the message takes the same color as errors.
                    Text(
                        text = message,
                        color = if (danger) DialogDanger else DialogSubText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = 20.dp)
                    )
                }
                // Only the first field gets the focus requester, so auto-focus always lands on the
                // first field.
                fields.forEachIndexed { index, field ->
                    Spacer(modifier = Modifier.height(14.dp))
                    // The callback tags the raw text with the field key, which lets one handler
                    // serve all fields.
                    FieldBox(
                        field = field,
                        onValueChange = { raw -> onFieldChange(field.key, raw) },
                        enabled = !busy,
                        modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier
                    )
                }
                // The error sits below all fields and is hidden when blank.
                if (error.isNotBlank()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = error,
                        color = DialogDanger,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = 20.dp)
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // This is a thin horizontal rule between the content and the button row.
                Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(DialogDivider))
                Row(modifier = Modifier.fillMaxWidth().height(50.dp)) {
                    // Cancel is disabled only by busy, not by confirmEnabled.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(enabled = !busy, onClick = onDismiss),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "取消",
                            color = if (busy) DialogDisabled else DialogSubText,
                            fontSize = 16.sp
                        )
                    }
                    // This vertical divider splits the row into two equal-weight halves.
                    Box(modifier = Modifier.width(0.5.dp).fillMaxHeight().background(DialogDivider))
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(enabled = confirmEnabled && !busy, onClick = onConfirm),
                        contentAlignment = Alignment.Center
                    ) {
                        // The confirm label changes to the fixed busy text while busy, whatever
                        // confirmText says.
                        Text(
                            text = if (busy) "处理中…" else confirmText,
                            color = when {
                                busy -> DialogDisabled
                                !confirmEnabled -> DialogDisabled
                                danger -> DialogDanger
                                else -> DialogAccent
                            },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one field as a rounded box, editable or read-only depending on enabled, with an optional
 * length counter below it.
 */
@Composable
private fun FieldBox(
    field: InputDialogField,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // The caller's modifier, which carries the focus requester for the first field, goes on the
    // outer column.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        // The height is fixed at 44dp for single-line fields and 88dp otherwise, so longer text
        // scrolls inside rather than growing the box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (field.singleLine) 44.dp else 88.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(DialogFieldBg)
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            // The placeholder is drawn under the text in the same Box and shows whenever the value
            // is empty, in both the editable and read-only states.
            if (field.value.isEmpty()) {
                Text(
                    text = field.placeholder,
                    color = DialogHintText,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
            // Editable field while enabled, plain read-only text otherwise.
            if (enabled) {
                // The exhaustive when maps the dialog's keyboard enum onto Compose keyboard types.
                val keyboardType = when (field.keyboard) {
                    InputDialogKeyboard.Text -> KeyboardType.Text
                    InputDialogKeyboard.Number -> KeyboardType.Number
                    InputDialogKeyboard.Phone -> KeyboardType.Phone
                }
                // The value comes straight from the field, so text changes only after the caller
                // stores the update.
                BasicTextField(
                    value = field.value,
                    onValueChange = { onValueChange(it.take(field.maxLength)) },
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                    textStyle = TextStyle(
                        color = DialogTitleText,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = keyboardType,
                        imeAction = if (field.singleLine) ImeAction.Next else ImeAction.Default
                    ),
                    singleLine = field.singleLine,
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(DialogAccent)
                )
            } else {
                // Read-only text uses the secondary color so a busy dialog looks inactive.
                Text(
                    text = field.value,
                    color = DialogSubText,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
        }
        // Length counter appears once three quarters of the limit is reached.
        if (field.maxLength > 0 && field.value.length >= field.maxLength * 3 / 4) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "${field.value.length}/${field.maxLength}",
                color = if (field.value.length >= field.maxLength) DialogDanger else DialogHintText,
                fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * These file-private colors are shared by the dialog and FieldBox.
 */
private val DialogTitleText = Color(0xFF111827)
private val DialogSubText = Color(0xFF6B7280)
private val DialogHintText = Color(0xFF9CA3AF)
private val DialogDisabled = Color(0xFFD1D5DB)
private val DialogFieldBg = Color(0xFFF3F4F6)
private val DialogDivider = Color(0xFFE5E7EB)
private val DialogAccent = Color(0xFF3B82F6)
private val DialogDanger = Color(0xFFDC2626)
