/*
 * Full-screen composer for a new circle post. Its remembered states hold the text, the picked
 * image URIs or a single video URI, the post type, the visibility with its chosen friends, and the
 * comment switch; the image picker and the friend picker sheet write into these states. Tapping
 * publish packs the states into a PublishJob and runs its publish() on the composition's coroutine
 * scope. The job also receives the publishing flag and the toast states, which this screen
 * renders. Images and a video are kept mutually exclusive by the picker handling and the add tile.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.CircleVisibility
import com.telravo.app.api.model.FriendListItem
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.chat.widgets.picker.MediaType
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 发布动态：正文、最多 9 张图或 1 段视频、可见范围（指定好友时选好友）、是否允许评论；
 * 点「发布」交给 [PublishJob]。
 */
@Composable
internal fun PublishComposer(screen: BubbleCircleScreen, openPicker: Boolean) {
    val navigator = LocalNavigator.currentOrThrow
    val scope = rememberCoroutineScope()
    // Local shorthand for mutableStateOf. Inside remember it makes lasting state, while the calls
    // in the PublishJob arguments make fresh states that live only for that job.
    fun <T> state(v: T): MutableState<T> = mutableStateOf(v)
    val text = remember { state("") }
    val images = remember { mutableStateListOf<String>() }
    val videoUri = remember { state("") }
    val media = remember { state(PostType.TEXT) }
    val visibility = remember { state(CircleVisibility.Public) }
    val friends = remember { state<List<FriendListItem>>(emptyList()) }
    val commentDisabled = remember { state(false) }
    val isPublishing = remember { state(false) }
    val toastJob = remember { state<Job?>(null) }
    val toastMessage = remember { state<String?>(null) }
    val showPicker = remember { state(openPicker) }
    val showFriendPicker = remember { state(false) }
    // An empty feed list that is never filled, remembered so each publish passes the same
    // instance.
    val noFeeds = remember { emptyList<SnapshotStateList<CirclePostItem>>() }

    // Runs once on entry; if GuestGate.requireLogin() returns false, the composer closes itself.
    LaunchedEffect(Unit) { if (!GuestGate.requireLogin()) navigator.pop() }

    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("取消", color = Color(0xFF6B7280), fontSize = 15.sp, modifier = Modifier.clickable { navigator.pop() })
            Spacer(Modifier.weight(1f))
            // Publishing needs non-blank text, an image or a video, and no publish already in
            // flight. Text made only of whitespace keeps the button disabled.
            val canPublish = !isPublishing.value && (text.value.isNotBlank() || images.isNotEmpty() || videoUri.value.isNotBlank())
            Text(
                if (isPublishing.value) "发布中…" else "发布",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (canPublish) BrandRed else Color(0xFFFCA5A5))
                    .clickable(enabled = canPublish) {
                        // Set before launching, so the button turns disabled and shows the
                        // in-progress label.
                        isPublishing.value = true
                        // Arguments are positional. The composer's own states go in alongside
                        // fresh ones, so anything the job writes to images, text, media,
                        // visibility, friends, commentDisabled, isPublishing or the toast states
                        // shows up here. The body is also passed as a trimmed plain string
                        // captured at tap time.
                        val job = PublishJob(
                            images, text.value.trim(), videoUri, state(""), state(""), state(""), state(""),
                            visibility, friends, text, media, state(""), state(""), state(""), state(0L),
                            state(""), state(""), state(0L), state(false), state(false), "", mutableStateMapOf(),
                            commentDisabled, screen, navigator, state(BubbleCircleView.PUBLISH), noFeeds,
                            mutableStateMapOf(), mutableStateMapOf(), false, mutableStateMapOf(), mutableStateMapOf(),
                            isPublishing, scope, toastJob, toastMessage,
                        )
                        // publish() runs on the composer's scope, so it is cancelled if the
                        // composer leaves composition.
                        scope.launch { job.publish() }
                    }
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
        Spacer(Modifier.height(16.dp))
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it.take(2000) },
            textStyle = TextStyle(color = Color(0xFF111827), fontSize = 16.sp),
            cursorBrush = SolidColor(BrandRed),
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            decorationBox = { inner ->
                if (text.value.isEmpty()) Text("分享新鲜事…", color = Color(0xFF9CA3AF), fontSize = 16.sp)
                inner()
            },
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a thumbnail removes it; if the same URI was picked twice, remove drops only
            // the first match.
            items(images.toList()) { uri ->
                AsyncImage(model = uri, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(84.dp).clip(RoundedCornerShape(8.dp)).clickable { images.remove(uri) })
            }
            if (videoUri.value.isNotBlank()) item {
                // Clears the video, which brings back the add tile, and resets the type to TEXT.
                Box(Modifier.size(84.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1F2937)).clickable { videoUri.value = ""; media.value = PostType.TEXT }, contentAlignment = Alignment.Center) {
                    Text("视频 ×", color = Color.White, fontSize = 13.sp)
                }
            }
            // The add tile hides at 9 images or once a video is set.
            if (images.size < 9 && videoUri.value.isBlank()) item {
                Box(Modifier.size(84.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF3F4F6)).clickable { showPicker.value = true }, contentAlignment = Alignment.Center) {
                    Text("＋", color = Color(0xFF9CA3AF), fontSize = 28.sp)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text("谁可以看", color = Color(0xFF6B7280), fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            // Tapping Custom opens the friend picker every time, even when Custom is already
            // selected. Switching to another option keeps the earlier list in friends.
            CircleVisibility.entries.forEach { v ->
                val on = visibility.value == v
                Text(
                    v.labelZh,
                    color = if (on) Color.White else Color(0xFF374151),
                    fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) BrandRed else Color(0xFFF3F4F6))
                        .clickable { visibility.value = v; if (v == CircleVisibility.Custom) showFriendPicker.value = true }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        Text(
            if (visibility.value == CircleVisibility.Custom) "已选 ${friends.value.size} 位好友" else visibility.value.hintZh,
            color = Color(0xFF9CA3AF),
            fontSize = 12.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
            Text("允许评论", color = Color(0xFF111827), fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The switch shows whether comments are allowed, the inverse of commentDisabled.
            Switch(checked = !commentDisabled.value, onCheckedChange = { commentDisabled.value = !it })
        }
        toastMessage.value?.let { Text(it, color = Color(0xFF6B7280), fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp)) }
    }

    if (showPicker.value) {
        IosStyleImagePickerSheet(
            visible = true,
            onDismiss = { showPicker.value = false },
            onCameraClick = {},
            onVideoCameraClick = {},
            onConfirm = { picked ->
                showPicker.value = false
                val video = picked.firstOrNull { it.mediaType == MediaType.VIDEO }
                if (video != null && images.isEmpty()) {
                    videoUri.value = video.id
                    media.value = PostType.VIDEO
                } else {
                    images.addAll(picked.filter { it.mediaType != MediaType.VIDEO }.map { it.id }.take(9 - images.size))
                    // If nothing was added and no images existed before, the type stays as it was.
                    if (images.isNotEmpty()) media.value = PostType.IMAGE
                }
            },
            confirmText = "完成",
            maxSelectCount = 9 - images.size,
        )
    }
    // Reopening seeds the picker with the friends chosen last time. onSave replaces the list as a
    // whole, and the picker calls it only after its friend list has loaded.
    CircleVisibilityFriendPickerSheet(
        visible = showFriendPicker.value,
        initialSelectedUserIds = friends.value.map { it.userId }.toSet(),
        onDismiss = { showFriendPicker.value = false },
        onSave = { friends.value = it },
    )
}
