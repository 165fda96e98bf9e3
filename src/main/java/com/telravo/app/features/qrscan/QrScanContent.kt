/*
 * Draws the scan screen on a black background and wires it to the QrScanScreenModel's state flows
 * for permission, flashlight, gallery loading and picker visibility. The gallery flow is a loop
 * through the model: the album button calls openGalleryPicker, a true showGalleryPicker value
 * makes an effect launch the system content picker, and the result is copied into the cache and
 * passed to onGalleryImagePath. A cancelled pick passes null instead. Camera permission is
 * requested on first composition when missing. The flash button only forwards to the model.
 */
package com.telravo.app.features.qrscan

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator
import kotlinx.coroutines.launch

/**
 * 扫码页内容：扫描框、闪光灯与相册入口。
 * 相机预览由平台 CameraX 提供（本构建为占位，预览区为黑底）；相册图片经 [decodeQrFromImage] 识别。
 */
@Composable
fun QrScanContent(screenModel: QrScanScreenModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val granted by screenModel.isPermissionGranted.collectAsState()
    val flashOn by screenModel.flashOn.collectAsState()
    val galleryLoading by screenModel.isGalleryLoading.collectAsState()
    val showPicker by screenModel.showGalleryPicker.collectAsState()

    // A cancel passes null right away. A picked uri is copied in a coroutine from
    // rememberCoroutineScope, so leaving the screen cancels an unfinished copy.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) screenModel.onGalleryImagePath(null)
        else scope.launch { screenModel.onGalleryImagePath(copyImageToCache(context, uri)) }
    }
    // Keyed on showPicker, so the picker launches each time the flag becomes true. It launches
    // again only after the flag has turned false and back to true.
    LaunchedEffect(showPicker) { if (showPicker) picker.launch("image/*") }
    // Runs once when the screen enters composition and checks the permission value seen at that
    // moment.
    LaunchedEffect(Unit) { if (!granted) screenModel.requestCameraPermission() }

    Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back pops the navigation stack through AppNavigator.
            Text("返回", color = Color.White, fontSize = 15.sp, modifier = Modifier.clickable { AppNavigator.pop() })
            // The two weighted spacers center the title between the back text and the 30dp spacer
            // on the right.
            Spacer(Modifier.weight(1f))
            Text("扫一扫", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.size(30.dp))
        }
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            // A 240dp green frame. It shows a spinner only while isGalleryLoading is true.
            Box(Modifier.size(240.dp).border(2.dp, Color(0xFF22C55E), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                if (galleryLoading) CircularProgressIndicator(color = Color.White)
            }
            Spacer(Modifier.height(16.dp))
            // The hint text switches with the permission state. Without permission, a link to the
            // app settings is offered instead.
            if (granted) {
                Text("将二维码放入框内，即可自动扫描", color = Color(0xCCFFFFFF), fontSize = 13.sp)
            } else {
                Text("未获得相机权限", color = Color(0xCCFFFFFF), fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // Calls the model's openAppSettings when tapped.
                Text("去设置开启", color = Color(0xFF22C55E), fontSize = 14.sp, modifier = Modifier.clickable { screenModel.openAppSettings() })
            }
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 48.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Both the label and the highlight follow flashOn.
            ScanAction(if (flashOn) "关闭手电" else "打开手电", flashOn) { screenModel.toggleFlash() }
            // The album button is never shown as active.
            ScanAction("相册", false) { screenModel.openGalleryPicker() }
        }
    }
}

@Composable
private fun ScanAction(label: String, active: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick)) {
        // An active action shows a solid white circle; an inactive one shows a translucent white
        // circle.
        Box(Modifier.size(48.dp).clip(CircleShape).background(if (active) Color.White else Color(0x33FFFFFF)))
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White, fontSize = 12.sp)
    }
}
