/*
 * Shows the user's QR card. The screen model supplies user, loading and avatar state, display
 * strings and the QR payload. The composable turns these into a header, a white card with avatar,
 * nickname, ID and QR image, and a row of three actions. Copy and save are handed to the model,
 * and scanning runs in the composition's coroutine scope.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Copy
import io.github.rabehx.iconsax.outline.Gallery
import io.github.rabehx.iconsax.outline.ScanBarcode
import kotlinx.coroutines.launch

/**
 * Tappable icon-and-label pill used for the three actions. Clip comes before clickable so the
 * press ripple stays inside the rounded corners, and padding comes after clickable so the whole
 * padded area takes taps.
 */
@Composable
private fun ActionChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp), tint = Color(0xFF4169E1))
        Spacer(Modifier.width(6.dp))
        Text(label, color = Color(0xFF4169E1), fontSize = 14.sp, maxLines = 1)
    }
}

/**
 * 我的二维码名片：头像、昵称、ID 与好友二维码；可复制 ID、保存名片到相册、扫一扫。
 */
class MyQrCodeScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so its state
        // survives while the screen stays on the navigator stack.
        val model = rememberScreenModel { MyQrCodeScreenModel() }
        // Collecting these flows recomposes the UI whenever the user, the loading flag or the
        // avatar bitmap changes.
        val user by model.user.collectAsState()
        val loading by model.loading.collectAsState()
        val avatar by model.avatarBitmap.collectAsState()
        // Remembered here so the same measurer can be passed to saveQrToGallery on tap.
        val measurer = rememberTextMeasurer()
        val scope = rememberCoroutineScope()
        // An empty payload yields no painter, so the QR slot falls back to the spinner or stays
        // blank.
        val qrData = model.qrData
        // The QR painter is rebuilt only when the encoded data changes.
        val qrPainter = remember(qrData) { if (qrData.isEmpty()) null else buildPlainQrPainter(qrData) }

        Column(
            modifier = Modifier.fillMaxSize().background(Color(0xFFF5F6FA)).statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { AppNavigator.pop() }) { backArrowIcon() }
                Text("我的二维码", color = Color(0xFF1F2937), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(24.dp))
            Column(
                modifier = Modifier.padding(horizontal = 32.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp)).background(Color.White).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // 64dp circle that shows the avatar bitmap once it exists, and otherwise the first
                // character of the nickname on a grey disc; an empty nickname leaves the disc
                // blank.
                Box(Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFE5E7EB)), contentAlignment = Alignment.Center) {
                    val bmp = avatar
                    if (bmp != null) {
                        Image(BitmapPainter(bmp), contentDescription = null, modifier = Modifier.fillMaxSize())
                    } else {
                        Text(model.displayNickname.take(1), color = Color(0xFF9CA3AF), fontSize = 22.sp)
                    }
                }
                Text(model.displayNickname, color = Color(0xFF1F2937), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("ID: ${model.displayUserNo}", color = Color(0xFF9CA3AF), fontSize = 13.sp)
                // The fixed 220dp slot keeps the card height stable. The QR image wins whenever a
                // painter exists; otherwise a spinner shows while loading or before a user
                // arrives. A loaded user with no payload leaves the slot empty.
                Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
                    when {
                        qrPainter != null -> Image(qrPainter, contentDescription = "二维码", modifier = Modifier.fillMaxSize())
                        loading || user == null -> CircularProgressIndicator(color = Color(0xFF4169E1))
                    }
                }
                Text("扫一扫二维码，添加我为好友", color = Color(0xFF9CA3AF), fontSize = 12.sp)
            }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionChip(Iconsax.Outline.Copy, "复制ID") { model.copyId() }
                ActionChip(Iconsax.Outline.Gallery, "保存图片") { model.saveQrToGallery(measurer) }
                // Scanning runs in a coroutine from the composition scope, so the click returns at
                // once and the work is cancelled if the screen leaves composition.
                ActionChip(Iconsax.Outline.ScanBarcode, "扫一扫") { scope.launch { scanQrWithCamera() } }
            }
        }
    }
}
