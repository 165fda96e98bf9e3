/*
 * Shows a modal verification dialog whose body is a WebView running an inline page that loads the
 * Aliyun captcha script and opens its popup slider automatically. Results reach the caller through
 * one callback: the dismiss request, the close button and the WebView's back action each report
 * Cancelled, and the page hands its success payload to the native side through the PaopaoBridge
 * bridge. The dialog does not hide itself, so the caller must stop composing it once onResult
 * fires.
 */
package com.telravo.app.core.captcha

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telravo.app.features.webview.NativeWebView

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle

/**
 * 阿里云滑块验证弹窗入口
 *
 * 通过 NativeWebView 内嵌 HTML + 阿里云 JS SDK 实现弹出式滑块验证。
 * 半透明遮罩上居中显示白底卡片，关闭按钮为 Iconsax CloseCircle 图标。
 *
 * @param onResult 完成回调，关闭弹窗时回调 Cancelled
 */
@Composable
fun CaptchaVerifyDialog(
    onResult: (AliyunCaptchaResult) -> Unit
) {
    // With usePlatformDefaultWidth off, the content can fill the whole window so the custom scrim
    // below covers it. Because dismissOnClickOutside is false, tapping the scrim does nothing,
    // while other dismiss requests such as back still report Cancelled.
    Dialog(
        onDismissRequest = { onResult(AliyunCaptchaResult.Cancelled) },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        // The full-screen scrim is black at alpha 0x66, about 40% opacity, with the 340dp card
        // centred on it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66000000)),
            contentAlignment = Alignment.Center
        ) {
            // 弹窗卡片：白底，20dp 圆角
            Column(
                modifier = Modifier
                    .width(340.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 顶部栏：标题 + 关闭按钮（Iconsax CloseCircle）
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 16.dp, end = 12.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) makes the title take all the width left in the row, which pushes
                    // the close button to the trailing edge.
                    Text(
                        text = "安全验证",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF1A1A1A),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The clip comes before clickable so the 32dp touch area and its ripple are
                    // circular; a tap reports Cancelled just like a dismiss.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .clickable { onResult(AliyunCaptchaResult.Cancelled) },
                        contentAlignment = Alignment.Center
                    ) {
                        // The 20dp icon sits centred inside the 32dp tap target, which leaves a
                        // margin around it that is still tappable.
                        Icon(
                            imageVector = Iconsax.Outline.CloseCircle,
                            contentDescription = "关闭",
                            modifier = Modifier.size(20.dp),
                            tint = Color(0xFF666666)
                        )
                    }
                }

                // WebView（固定高度，白底）
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The page is supplied as inline html with the browser chrome hidden. The
                    // bridge handler receives the same onResult, so success and cancellation reach
                    // the caller through one callback. In the fixed 280dp box, the 300px slider
                    // plus 12px body padding on each side (324 in total) fits inside the 340dp
                    // card width.
                    NativeWebView(
                        url = "",
                        onBack = { onResult(AliyunCaptchaResult.Cancelled) },
                        title = "安全验证",
                        showChrome = false,
                        bridgeHandlers = listOf(CaptchaResultBridgeHandler(onResult)),
                        html = buildCaptchaHtml("YOUR_SCENE_ID", "YOUR_PREFIX")
                    )
                }

                // This adds 16dp of white space below the WebView, inside the rounded card.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * 构建内嵌 HTML
 *
 * 以弹出式（popup）模式初始化阿里云验证码，SDK 初始化完成后直接调用 show() 拉起验证，
 * 验证通过后经 PaopaoBridge 把 captchaVerifyParam 回传给 Native。
 */
fun buildCaptchaHtml(sceneId: String, prefix: String): String {
    // sceneId and prefix are inserted as-is into double-quoted JavaScript string literals.
    // trimIndent only strips the blank first and last lines, because the markup already starts at
    // column zero. The script builds the captcha once, guarded by __captchaBuilt, either
    // immediately or on DOMContentLoaded. About 50ms after getInstance it calls show(). On success
    // it turns a non-string payload into JSON and calls callNative only if the bridge exists, so
    // without the bridge a success is dropped. A failure is left for the SDK to retry.
    return """
<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
<style>
  html, body { margin:0; padding:0; background:#ffffff; }
  body { display:flex; align-items:center; justify-content:center; min-height:100vh; padding:12px; box-sizing:border-box; }
</style>
</head>
<body>
<!-- popup 模式必传 button 参数（隐藏触发元素），实际通过 instance.show() 直接拉起，不渲染触发按钮 -->
<input type="button" id="captcha-button"
       style="position:absolute;left:-9999px;top:0;width:1px;height:1px;opacity:0;" />

<script>
  window.AliyunCaptchaConfig = {
    region: "cn",
    prefix: "$prefix"
  };
</script>
<script type="text/javascript" src="https://o.alicdn.com/captcha-frontend/aliyunCaptcha/AliyunCaptcha.js"></script>
<script>
  var __captchaInstance = null;
  function __buildCaptcha() {
    if (window.__captchaBuilt) return;
    window.__captchaBuilt = true;
    window.initAliyunCaptcha({
      SceneId: "$sceneId",
      mode: "popup",             // 弹出式：不渲染「点击开始验证」触发按钮
      button: "#captcha-button", // popup 模式必传（隐藏元素即可），实际用 show() 拉起
      success: function (captchaVerifyParam) {
        var param = (typeof captchaVerifyParam === 'string')
          ? captchaVerifyParam
          : JSON.stringify(captchaVerifyParam);
        if (window.PaopaoBridge && typeof window.PaopaoBridge.callNative === 'function') {
          window.PaopaoBridge.callNative('captchaResult', { captchaVerifyParam: param });
        }
      },
      fail: function (result) {
        // 验证失败：SDK 会自动刷新并允许用户重试，无需终止流程
      },
      getInstance: function (instance) {
        __captchaInstance = instance;
        // 初始化完成后直接弹出图形验证（省略触发按钮一步）
        setTimeout(function () {
          if (instance && typeof instance.show === 'function') {
            instance.show();
          }
        }, 50);
      },
      slideStyle: { width: 300, height: 40 },
      language: "cn"
    });
  }

  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', __buildCaptcha);
  } else {
    __buildCaptcha();
  }
</script>
</body>
</html>
""".trimIndent()
}
