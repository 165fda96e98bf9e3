/*
 * Stateless Compose pieces for the login-flow pages, taking their values and callbacks from the
 * caller. Most of them read their colors from AppTheme.LoginV2. LoginV2Scaffold splits the screen
 * into a brand box on top and a scrolling card column below, and the other components are placed
 * into those two slots. Only BirthdayPickerDialog keeps state of its own: its edited text.
 * Visibility, check state, selection and loading flags are all passed in, so a caller must update
 * its own state in the callbacks for any change to show.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.theme.AppTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.eye
import io.github.rabehx.iconsax.outline.eyeSlash
import io.github.rabehx.iconsax.outline.user

// 登录 / 注册 / 补全资料页共用的 V2 组件（配色见 AppTheme.LoginV2）。

/**
 * 深色渐变背景：上部 [brandHeightFraction] 高度放品牌区 [brand]，其下为可滚动的卡片区 [content]。
 */
@Composable
fun LoginV2Scaffold(
    brandHeightFraction: Float,
    brand: @Composable BoxScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The palette is read once per composition and shared by both gradients.
    val colors = AppTheme.LoginV2
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Brush.verticalGradient(*colors.backgroundGradient.toTypedArray()))
    ) {
        // maxHeight comes from BoxWithConstraints. For example, with 800dp available and fraction
        // 0.23, the brand area is 184dp tall.
        val brandHeight = maxHeight * brandHeightFraction
        // brand runs in BoxScope, so callers can align children inside it, as the back button and
        // title do.
        Box(Modifier.fillMaxWidth().height(brandHeight), content = brand)
        // The card is pushed down by top padding equal to brandHeight, not stacked under the brand
        // box. Padding comes before clip and background so the rounded card starts below the brand
        // area. imePadding comes before verticalScroll so the scrolling region shrinks above the
        // keyboard.
        Column(
            Modifier
                .padding(top = brandHeight)
                .fillMaxSize()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Brush.verticalGradient(*colors.cardGradient.toTypedArray()))
                .imePadding()
                .verticalScroll(rememberScrollState())
        ) {
            // A fixed 28dp gap above the caller's content inside the card.
            Spacer(Modifier.height(28.dp))
            content()
        }
    }
}

@Composable
fun LoginV2BackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A 40dp touch target; the arrow is a text glyph, not an icon.
    IconButton(onClick = onClick, modifier = modifier.size(40.dp)) {
        Text("←", color = Color.White, fontSize = 22.sp)
    }
}

@Composable
fun LoginV2HeaderTitle(text: String) {
    Text(text, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun LoginV2PrimaryButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = AppTheme.LoginV2
    // When disabled, the background drops to 35% alpha. While loading with enabled still true, the
    // color stays full but clicks are blocked by the `enabled && !isLoading` check.
    Box(
        modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(if (enabled) colors.buttonBackground else colors.buttonBackground.copy(alpha = 0.35f))
            .clickable(enabled = enabled && !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label, and the fixed 50dp height keeps the button from changing
        // size.
        if (isLoading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = colors.buttonText, strokeWidth = 2.dp)
        } else {
            Text(text, color = colors.buttonText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * 圆角输入框：左侧图标，密码框带显隐切换，[trailing] 放在右侧（如发送验证码）。
 */
@Composable
fun LoginInputField(
    icon: ImageVector,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onPasswordToggle: () -> Unit = {},
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = AppTheme.LoginV2
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(colors.inputBackground)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = colors.inputIcon, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text area whatever width the icon, the toggle and trailing leave.
        // The placeholder sits under the field in the same Box and is drawn only while value is
        // empty, so it vanishes on the first character.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) Text(placeholder, color = colors.inputPlaceholder, fontSize = 15.sp)
            // Masking applies only when isPassword is true and passwordVisible is false. Changes
            // go straight to onValueChange with no filtering here.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = colors.inputText, fontSize = 15.sp),
                cursorBrush = SolidColor(colors.inputCursor),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The eye icon only calls onPasswordToggle. The caller has to flip passwordVisible itself
        // for masking to change.
        if (isPassword) {
            Icon(
                if (passwordVisible) Iconsax.Outline.eyeSlash else Iconsax.Outline.eye,
                contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
                tint = colors.inputIcon,
                modifier = Modifier.size(20.dp).clickable(onClick = onPasswordToggle),
            )
        }
        // trailing is drawn last, after the password toggle, at the right edge of the row.
        trailing?.invoke()
    }
}

/** 勾选同意用户协议与隐私政策 */
@Composable
fun AgreementRow(checked: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val colors = AppTheme.LoginV2
    // The whole row, including the two bracketed titles, runs onToggle. No separate action opens
    // either agreement.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp).clickable(onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 16dp circle filled and bordered in the checked color when checked. Unchecked, it is
        // transparent with a plain border.
        Box(
            Modifier.size(16.dp).clip(CircleShape)
                .background(if (checked) colors.checkboxChecked else Color.Transparent)
                .border(1.dp, if (checked) colors.checkboxChecked else colors.checkboxBorder, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) Text("✓", color = Color.White, fontSize = 10.sp)
        }
        Spacer(Modifier.width(8.dp))
        Text("我已阅读并同意", color = colors.agreementText, fontSize = 12.sp)
        Text("《用户协议》", color = colors.agreementLink, fontSize = 12.sp)
        Text("和", color = colors.agreementText, fontSize = 12.sp)
        Text("《隐私政策》", color = colors.agreementLink, fontSize = 12.sp)
    }
}

/** 性别选择块 */
@Composable
fun GenderBlock(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = AppTheme.LoginV2
    // The selected state reuses the primary-button colors; unselected uses the input-field colors.
    Box(
        modifier
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) colors.buttonBackground else colors.inputBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) colors.buttonText else colors.inputText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** 第三方登录圆形按钮 */
@Composable
fun ThirdPartyLoginButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = AppTheme.LoginV2
    // A 44dp circle whose label is used only as the icon's accessibility description.
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(colors.socialCircle).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, tint = colors.socialIcon, modifier = Modifier.size(22.dp))
    }
}

/** 头像选择：已选头像显示图片，上传中显示转圈 */
@Composable
fun AvatarPicker(portraitPath: String, uploading: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.LoginV2
    // Clicks are disabled while uploading, so no second pick can start mid-upload.
    Box(
        Modifier.size(84.dp).clip(CircleShape).background(colors.inputBackground).clickable(enabled = !uploading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Any non-empty portraitPath is handed to Coil's AsyncImage and cropped to the circle. An
        // empty path shows the placeholder user icon.
        if (portraitPath.isNotEmpty()) {
            AsyncImage(model = portraitPath, contentDescription = "头像", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(Iconsax.Outline.user, contentDescription = "选择头像", tint = colors.inputIcon, modifier = Modifier.size(32.dp))
        }
        // The spinner is the last child, so it draws over the image or icon, not in place of it.
        if (uploading) CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
    }
}

/** 生日行：显示 yyyy-MM-dd，空时提示选择 */
@Composable
fun BirthdayRow(value: String, onClick: () -> Unit) {
    val colors = AppTheme.LoginV2
    Row(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(14.dp)).background(colors.inputBackground)
            .clickable(onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("生日", color = colors.inputIcon, fontSize = 15.sp)
        Spacer(Modifier.width(16.dp))
        // The value is shown as given with no date formatting, and an empty value switches to the
        // prompt text and placeholder color.
        Text(value.ifEmpty { "请选择生日" }, color = if (value.isEmpty()) colors.inputPlaceholder else colors.inputText, fontSize = 15.sp)
    }
}

/** 生日输入弹窗：按 yyyy-MM-dd 输入，格式正确才能确认 */
@Composable
fun BirthdayPickerDialog(initialValue: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so initialValue is read only when the dialog first composes. Later
    // changes to it are ignored while the dialog stays shown.
    var text by remember { mutableStateOf(initialValue) }
    // The regex checks only the digit layout: "1990-05-12" enables confirm, while "1990-5-12" does
    // not.
    val valid = Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(text)
    // The field keeps only digits and '-' and stops at 10 characters, exactly the length of
    // yyyy-MM-dd. Confirm passes the raw text to onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择生日") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.filter { c -> c.isDigit() || c == '-' }.take(10) },
                placeholder = { Text("yyyy-MM-dd") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(text) }, enabled = valid) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
