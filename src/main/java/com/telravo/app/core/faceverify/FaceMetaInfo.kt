/*
 * Shows a full-screen, undismissable dialog with a hidden WebView running the page from
 * buildFaceMetaInfoHtml. That page polls for a script-supplied getMetaInfo, calls it, and sends
 * either the metaInfo string or an error text through the native bridge. FaceMetaInfoBridgeHandler
 * passes the result on, while a coroutine counts down META_INFO_TIMEOUT_MS in parallel. Both paths
 * check and then set the shared settled flag before calling onResult, so whichever path gets there
 * first reports and the other is dropped. The page stops polling after about 13.5 seconds, which
 * is inside the 15-second native limit, so a script that never loads normally reports its own
 * error instead of a timeout.
 */
package com.telravo.app.core.faceverify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telravo.app.features.webview.NativeWebView

import kotlinx.coroutines.delay

/**
 * 人脸认证前的终端环境采集：用 WebView 加载采集页，调 `getMetaInfo`，结果经 Bridge 回传。
 * 结果只投递一次（成功或失败）。
 */
@Composable
fun FaceMetaInfoDialog(onResult: (FaceMetaInfoResult) -> Unit) {
    // Remembered so it survives recomposition. If the dialog leaves composition and returns, a
    // fresh false flag and a fresh timeout start.
    var settled by remember { mutableStateOf(false) }

    // 超时：页面永远不回调时兜底。
    LaunchedEffect(Unit) {
        // With the Unit key this effect starts once per entry into composition. It is cancelled
        // when the dialog leaves composition, so no timeout reaches onResult after the caller
        // removes the dialog.
        delay(META_INFO_TIMEOUT_MS)
        if (!settled) {
            // Set before onResult runs, so a bridge result that arrives during or after the
            // callback sees true and is ignored.
            settled = true
            onResult(FaceMetaInfoResult.Failed("设备信息采集超时，请检查网络后重试"))
        }
    }

    // 先到的结果（Bridge 回调或超时）生效，之后的一律忽略。
    val handler = remember {
        // Remembered without keys, so the WebView gets the same handler instance on every
        // recomposition. This lambda and the timeout both keep the onResult from the first
        // composition, even if the caller later passes a new one.
        FaceMetaInfoBridgeHandler { result ->
            if (!settled) {
                settled = true
                onResult(result)
            }
        }
    }

    // The empty onDismissRequest and both dismiss flags set to false leave no way for the user to
    // close the dialog; it goes away only when the caller stops composing it. Turning off
    // usePlatformDefaultWidth lets it fill the screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // Box draws later children on top, so the overlay below covers the WebView while the
        // WebView keeps loading and running its script.
        Box(Modifier.fillMaxSize()) {
            // 采集器本体，被下面的等待层盖住。
            NativeWebView(
                url = "",
                onBack = null,
                title = "",
                showChrome = false,
                bridgeHandlers = listOf(handler),
                html = buildFaceMetaInfoHtml(),
            )

            // 盖一层等待态，挡住下面的 WebView。
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFFCFAFF)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = Color(0xFF3B82F6),
                        strokeWidth = 3.dp,
                    )
                    Text(
                        text = "正在准备人脸认证…",
                        color = Color(0xFF666666),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/** 等待采集结果的上限。 */
private const val META_INFO_TIMEOUT_MS = 15_000L

/**
 * 采集页：静态 HTML，加载后轮询 `getMetaInfo` 就绪、调它、把结果（或失败原因）经 Bridge 回传。
 */
fun buildFaceMetaInfoHtml(): String = """
<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
<style>
  html, body { margin:0; padding:0; background:#FCFAFF; }
</style>
</head>
<body>
<script type="text/javascript" async src="https://cn-shanghai-aliyun-cloudauth.oss-cn-shanghai.aliyuncs.com/web_sdk_js/jsvm_all.js"></script>
<script>
(function () {
  var BRIDGE_METHOD = '$FACE_META_INFO_BRIDGE_METHOD';

  // Bridge 没注入时最多重试 20 * 100ms = 2s。
  // 正常情况（Android addJavascriptInterface / iOS atDocumentStart）它一定已经在了，
  // 走到重试说明原生侧没接上 —— 那时候静默 return 会让现象变回
  // 「采集超时」这种指不到根因的错，所以重试完要留个痕迹。
  var REPORT_RETRIES = 20;

  function report(metaInfo, err, left) {
    var remaining = (typeof left === 'number') ? left : REPORT_RETRIES;
    if (window.PaopaoBridge && typeof window.PaopaoBridge.callNative === 'function') {
      window.PaopaoBridge.callNative(BRIDGE_METHOD, {
        metaInfo: metaInfo || '',
        error: err || ''
      });
      return;
    }
    if (remaining > 0) {
      setTimeout(function () { report(metaInfo, err, remaining - 1); }, 100);
      return;
    }
    // 原生侧始终没注入 Bridge：改标题留痕（不指望被读到，但总比什么都不留强）
    document.title = 'FACE_METAINFO_BRIDGE_MISSING';
  }

  var tries = 0;
  // 45 * 300ms ≈ 13.5s，**贴着** Native 侧 15s 超时但不超过它。
  // 以前是 7.5s：脚本要是第 8 秒才加载出来，我们就已经报「SDK 未加载」了，
  // 把一个纯粹的慢网误判成了环境不支持。
  var MAX_TRIES = 45;

  function attempt() {
    tries++;
    if (typeof window.getMetaInfo === 'function') {
      try {
        var mi = window.getMetaInfo();
        var s = (typeof mi === 'string') ? mi : JSON.stringify(mi);
        if (s && s !== '{}' && s !== 'null' && s !== 'undefined') {
          report(s, '');
        } else {
          report('', 'getMetaInfo 返回空值');
        }
      } catch (e) {
        report('', 'getMetaInfo 异常: ' + e);
      }
      return;
    }
    if (tries < MAX_TRIES) {
      setTimeout(attempt, 300);
      return;
    }
    report('', '阿里云 Web SDK 未加载（jsvm_all.js）');
  }

  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', attempt);
  } else {
    attempt();
  }
})();
</script>
</body>
</html>
""".trimIndent()

/**
 * The page receives this name through string interpolation and passes it to callNative, with a
 * payload whose metaInfo and error fields are empty strings when unset.
 */
const val FACE_META_INFO_BRIDGE_METHOD = "faceMetaInfo"
