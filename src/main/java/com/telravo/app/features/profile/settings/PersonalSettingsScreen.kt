/*
 * Shows the user's personal-settings page as a Voyager screen. Its display state comes from three
 * flows on PersonalSettingsScreenModel: the user record, an avatar-upload flag and a chat-bubble
 * availability flag. Raw user fields become display strings, with a fallback for each missing or
 * blank value. Those strings sit in one card of rows, and most rows push their own edit screen
 * through AppNavigator. The avatar row opens a picker sheet, and the id of the first confirmed
 * item goes to model.changeAvatar. The private InfoItem and Divider helpers build the generic rows
 * and the separators.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import coil3.compose.AsyncImage
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.ProfilePendingBadge
import com.telravo.app.core.ui.prettyNumberAnnotated
import com.telravo.app.core.util.regionLabelOrNull
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.profile.mine.MyQrCodeScreen
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.ArrowRight3
import io.github.rabehx.iconsax.outline.Barcode
import io.github.rabehx.iconsax.outline.Messages1
import kotlinx.coroutines.launch

/**
 * A stateless Screen: all page state lives in the screen model or in remembered Compose state
 * inside Content.
 */
class PersonalSettingsScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions, so
        // the flows collected below are not recreated on each frame.
        val model = rememberScreenModel { PersonalSettingsScreenModel() }
        // The key is Unit, so the availability check runs once when Content enters composition,
        // not on every recomposition; the chat-bubble row appears only after chatBubbleEnabled
        // emits true.
        LaunchedEffect(Unit) {
            model.loadChatBubbleAvailability()
        }
        // Each collectAsState subscription triggers recomposition when its flow changes, so every
        // derived string below is recomputed from the latest user value.
        val user by model.user.collectAsState()
        val avatarUploading by model.avatarUploading.collectAsState()
        val chatBubbleEnabled by model.chatBubbleEnabled.collectAsState()
        // Local flag that drives the picker sheet at the bottom of Content; it is remembered so it
        // survives recomposition, but it is not stored in the model.
        var showImagePicker by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // A blank portrait is treated as no portrait, so the avatar box shows placeholder text
        // instead of handing an empty URL to AsyncImage.
        val avatarUrl = user?.portrait?.takeIf { it.isNotBlank() }
        // The placeholder string stays visible while user is null or its nickname is blank.
        val nickname = user?.nickname?.takeIf { it.isNotBlank() } ?: "加载中..."
        // Fallback chain: if userNo is "" and userId is "1024", the row shows "1024"; if both are
        // null or blank, it shows "--".
        val userNo = user?.userNo?.takeIf { it.isNotBlank() }
            ?: user?.userId?.takeIf { it.isNotBlank() }
            ?: "--"
        // Masking and gender parsing live in the model; these values are only displayed here.
        val phoneDisplay = model.maskPhone(user?.phone)
        val emailDisplay = model.maskEmail(user?.email)
        val genderDisplay = model.parseGender(user?.gender)
        val birthdayDisplay = user?.birthday?.takeIf { it.isNotBlank() } ?: "--"
        // regionManual == true turns a null user or null flag into false, and a null label from
        // regionLabelOrNull becomes "--".
        val regionDisplay = regionLabelOrNull(
            ipRegion = user?.ipRegion,
            province = user?.province,
            city = user?.city,
            regionManual = user?.regionManual == true
        ) ?: "--"
        // A blank or missing intro shows a fixed default sentence instead of an empty value.
        val signatureDisplay = user?.intro?.takeIf { it.isNotBlank() } ?: "该用户很懒，什么都没写"

        // The page stacks three parts: a fixed top bar, a 1dp separator, and a weighted scroll
        // area that takes all remaining height.
        Column(
            modifier = Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Top Bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Back simply pops the navigator stack; nothing on this page needs saving first.
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Iconsax.Outline.ArrowLeft2,
                        contentDescription = "back",
                        tint = SettingsTheme.TopBar.titleText,
                        modifier = Modifier.size(24.dp)
                    )
                }
                // weight(1f) lets the title take the space between the 40dp back button and the
                // 40dp spacer after it, so the centred text sits in the middle of the full bar
                // width.
                Text(
                    text = "个人设置",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // Mirrors the back button's 40dp width so the title's centring is not shifted to
                // the right.
                Spacer(modifier = Modifier.width(40.dp))
            }
            // Thin line under the top bar.
            Box(
                modifier = Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border)
            )
            // Scroll
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // Card container: shadow is applied before clip so the shadow draws outside the
                // rounded clip, and border comes after background so the outline is painted on top
                // of the fill.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, shape = RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Rows follow one another top to bottom, with a Divider between each pair; the
                    // last row (privacy) has no divider after it.
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                // Avatar row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // While an upload is running, a tap only shows a toast, so the picker
                            // cannot open and start a second changeAvatar call.
                            if (!avatarUploading) scope.launch { showImagePicker = true } else AppToast.show("头像上传中...")
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("头像", color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.width(6.dp))
                        // isFieldPending("portrait") == true maps a null user to false; here the
                        // spacer is always present and only the badge's visibility changes, unlike
                        // InfoItem.
                        ProfilePendingBadge(
                            visible = user?.isFieldPending("portrait") == true,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 40dp circular avatar slot; its background colour shows through when no
                        // image has loaded or no URL exists.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(SettingsTheme.Base.divider)
                                .border(1.dp, SettingsTheme.TopBar.border, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // Only a non-blank portrait URL reaches AsyncImage; Crop fills the
                            // circle without stretching.
                            if (avatarUrl != null) {
                                AsyncImage(
                                    model = avatarUrl,
                                    contentDescription = "avatar",
                                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Text("无头像", color = SettingsTheme.Text.tertiary, fontSize = 10.sp)
                            }
                            // Declared after the image inside the same Box, so the dimming layer
                            // and spinner draw on top of the current avatar during an upload.
                            if (avatarUploading) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(CircleShape)
                                        .background(Color(0x80000000)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = Color.White,
                                        strokeWidth = 2.dp
                                    )
                                }
                            }
                        }
                        // Gap between the avatar circle and the trailing arrow, matching the 8dp
                        // gap InfoItem leaves before its arrow.
                        Spacer(Modifier.width(8.dp))
                        Icon(
                            imageVector = Iconsax.Outline.ArrowRight3,
                            contentDescription = null,
                            tint = SettingsTheme.Icon.default,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
                // Separator between the avatar row and the info rows.
                Divider()
                // Nickname row; its pending badge follows the same isFieldPending rule as the
                // avatar row.
                InfoItem(
                    label = "昵称",
                    value = nickname,
                    showArrow = true,
                    pending = user?.isFieldPending("nickname") == true,
                    onClick = {
                        AppNavigator.push(NicknameEditScreen())
                    }
                )
                Divider()
                // The ID row is read-only: showArrow = false disables the click and hides the
                // arrow. The annotated value replaces the plain userNo text, styled by
                // prettyNumberAnnotated according to isPrettyNumber.
                InfoItem(
                    label = "我的ID",
                    value = userNo,
                    showArrow = false,
                    valueAnnotated = prettyNumberAnnotated(
                        number = userNo,
                        isPrettyNumber = user?.isPrettyNumber == true,
                        normalColor = SettingsTheme.Text.secondary
                    )
                )
                Divider()
                // needsPhoneBinding is evaluated at tap time, so the pushed screen gets the state
                // as of the click, not as of the last composition.
                InfoItem(
                    label = "手机号码",
                    value = phoneDisplay,
                    showArrow = true,
                    onClick = {
                        AppNavigator.push(PhoneChangeScreen(needsBinding = model.needsPhoneBinding()))
                    }
                )
                Divider()
                // Shows the masked email from maskEmail; the tap opens the bind screen whatever
                // that masked value is.
                InfoItem(label = "邮箱", value = emailDisplay, showArrow = true, onClick = {
                    AppNavigator.push(EmailBindScreen())
                })
                Divider()
                // My QR code row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { AppNavigator.push(MyQrCodeScreen()) }
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The QR row is built by hand rather than with InfoItem because it shows an
                    // extra barcode icon before the arrow.
                    Text("我的二维码", color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Decorative icon, so contentDescription is null.
                        Icon(
                            imageVector = Iconsax.Outline.Barcode,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = SettingsTheme.Icon.default
                        )
                        Spacer(Modifier.width(8.dp))
                        Icon(
                            imageVector = Iconsax.Outline.ArrowRight3,
                            contentDescription = null,
                            tint = SettingsTheme.Icon.default,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
                Divider()
                // Gender text comes from parseGender; tapping opens the gender editor.
                InfoItem(label = "我的性别", value = genderDisplay, showArrow = true, onClick = {
                    AppNavigator.push(GenderEditScreen())
                })
                Divider()
                // Shows the raw birthday string or "--".
                InfoItem(label = "我的生日", value = birthdayDisplay, showArrow = true, onClick = {
                    AppNavigator.push(BirthdayEditScreen())
                })
                Divider()
                // Shows the region label or "--"; tapping opens the region editor.
                InfoItem(label = "我的地区", value = regionDisplay, showArrow = true, onClick = {
                    AppNavigator.push(RegionEditScreen())
                })
                Divider()
                // Shows the intro or the default sentence.
                InfoItem(label = "我的签名", value = signatureDisplay, showArrow = true, onClick = {
                    AppNavigator.push(SignatureEditScreen())
                })
                Divider()
                // The row and its trailing Divider are inside the same condition, so hiding the
                // row leaves no doubled separator above the privacy row.
                if (chatBubbleEnabled) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { AppNavigator.push(BubbleSettingScreen()) }
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Built like the QR row: a label on the left, a feature icon and an arrow
                        // on the right.
                        Text("聊天气泡", color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Iconsax.Outline.Messages1,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = SettingsTheme.Icon.default
                            )
                            Spacer(Modifier.width(8.dp))
                            Icon(
                                imageVector = Iconsax.Outline.ArrowRight3,
                                contentDescription = null,
                                tint = SettingsTheme.Icon.default,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                    // Separator belongs to the bubble row and disappears with it.
                    Divider()
                }
                // Final row of the card, so no Divider follows it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Opens the privacy settings page.
                            AppNavigator.push(PrivacySettingsScreen())
                        }
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("账号隐私", color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Icon(
                        imageVector = Iconsax.Outline.ArrowRight3,
                        contentDescription = null,
                        tint = SettingsTheme.Icon.default,
                        modifier = Modifier.size(18.dp)
                    )
                }
                    }
                }
            }
        }
        // 选择头像的底部弹层
        IosStyleImagePickerSheet(
            visible = showImagePicker,
            onDismiss = { showImagePicker = false },
            onCameraClick = { showImagePicker = false; AppToast.show("拍照功能开发中") },
            onVideoCameraClick = { showImagePicker = false; AppToast.show("视频录制功能开发中") },
            onConfirm = { list ->
                showImagePicker = false
                val first = list.firstOrNull()
                if (first != null) {
                    // Only the first confirmed item is used; an empty selection just closes the
                    // sheet without changing the avatar.
                    model.changeAvatar(first.id)
                }
            },
            "选择",
            1
        )
    }

    /**
     * Generic label/value row. showArrow controls both whether the row is clickable and whether
     * the arrow shows, so a read-only row never reacts to taps even if onClick is passed.
     */
    @Composable
    private fun InfoItem(
        label: String,
        value: String,
        showArrow: Boolean,
        valueAnnotated: AnnotatedString? = null,
        pending: Boolean = false,
        onClick: () -> Unit = {}
    ) {
        // clickable(enabled = showArrow) also removes the ripple on read-only rows; the default
        // onClick is a no-op.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = showArrow, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left side: the label, plus a pending badge when requested.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // The spacer and badge are composed only when pending, so rows without a pending
                // state have no 6dp gap after the label.
                if (pending) {
                    Spacer(Modifier.width(6.dp))
                    ProfilePendingBadge(visible = true)
                }
            }
            // Right side: the value text, plus an optional arrow.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // valueAnnotated takes priority over value; maxLines = 1 with Ellipsis keeps long
                // values such as signatures on one line. End padding is 8dp before an 18dp arrow
                // (26dp in total), or 24dp without an arrow, so values in both kinds of row end at
                // nearly the same place.
                Text(
                    text = valueAnnotated ?: AnnotatedString(value),
                    color = SettingsTheme.Text.secondary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = if (showArrow) 8.dp else 24.dp),
                )
                // The arrow is the only visual sign that the row is tappable.
                if (showArrow) {
                    Icon(
                        imageVector = Iconsax.Outline.ArrowRight3,
                        contentDescription = null,
                        tint = SettingsTheme.Icon.default,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }

    /**
     * Full-width 1dp line in the theme's divider colour, used between card rows.
     */
    @Composable
    private fun Divider() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(SettingsTheme.Base.divider)
        )
    }
}
