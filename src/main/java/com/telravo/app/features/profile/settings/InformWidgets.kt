package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

// 举报页（InformScreen）的配色与区块。

internal val InformDanger = Color(0xFFEF4444)
internal val InformDangerBg = Color(0xFFFEF2F2)
internal val InformGradient = Brush.horizontalGradient(listOf(Color(0xFF3B82F6), Color(0xFF2563EB)))

/** 举报原因选项 */
@Composable
internal fun InformTypeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) Color(0xFF2563EB) else Color(0xFF4B5563),
        fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0xFFEFF6FF) else Color(0xFFF3F4F6))
            .border(1.dp, if (selected) Color(0xFF93C5FD) else Color.Transparent, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** 一张证据图：上传中转圈，失败可点击移除重选，右上角可删除 */
@Composable
internal fun UploadImageThumb(state: UploadImageState, onRemove: () -> Unit, onRetry: () -> Unit) {
    Box(Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF3F4F6)), contentAlignment = Alignment.Center) {
        when (state) {
            is UploadImageState.Pending -> AsyncImage(model = state.localPath, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            is UploadImageState.Uploading -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            is UploadImageState.Done -> AsyncImage(model = state.url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            is UploadImageState.Failed -> Text("上传失败\n点击重选", color = InformDanger, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onRetry))
        }
        Text(
            "✕",
            color = Color.White,
            fontSize = 11.sp,
            modifier = Modifier.align(Alignment.TopEnd).padding(3.dp).clip(RoundedCornerShape(8.dp))
                .background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onRemove).padding(horizontal = 5.dp, vertical = 1.dp),
        )
    }
}

@Composable
internal fun AddImageButton(onClick: () -> Unit) {
    Box(
        Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF3F4F6)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("+", color = Color(0xFF9CA3AF), fontSize = 28.sp)
    }
}

/** 还没有证据图时的大占位；必填时标出 */
@Composable
internal fun AddImagePlaceholder(required: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().height(100.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF9FAFB))
            .border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
    ) {
        Text("+ 添加图片", color = Color(0xFF6B7280), fontSize = 14.sp)
        Text(if (required) "必填，最多 9 张" else "选填，最多 9 张", color = Color(0xFF9CA3AF), fontSize = 12.sp)
    }
}
