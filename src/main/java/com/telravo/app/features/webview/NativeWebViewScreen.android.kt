/*
 * Hosts a web page inside a Compose screen and connects the page to native handlers through a
 * JavaScript bridge. The composable keeps a BridgeDispatcher filled with the given handlers and
 * exposes it to the page as the _paopaoBridge interface. On every page start and finish it
 * evaluates NATIVE_BRIDGE_INIT_JS, which builds window.PaopaoBridge on top of that interface.
 * WebView client callbacks write Compose state for loading, error and progress, and that state
 * drives the progress bar, the first-load spinner and the error panel with its retry button.
 * loadedUrl and loadedHtml record what the view last loaded, so recomposition reloads only when
 * the input really changed.
 */
package com.telravo.app.features.webview

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * Native WebView Screen (Android) — 统一入口
 *
 * 1. 注入 `window.PaopaoBridge` 全局对象（兼容 H5 已有的老 SDK）
 * 2. 透传 H5 console 日志到 ADB logcat
 *
 * ## Bridge 协议
 * ```
 * H5: PaopaoBridge.callNative(method, params) / PaopaoBridge.xxx(params)
 *     ↓
 * _paopaoBridge.callNative(method, paramsJson, callbackId)
 *     ↓ 结果通过 'paopao_bridge_callback' 事件回传
 * ```
 *
 * @param url 要加载的 URL
 * @param onBack 返回回调
 * @param title 标题（未使用，保留参数兼容）
 * @param showChrome 是否显示内置导航栏（默认 true）
 * @param bridgeHandlers 宿主层注册的自定义 Bridge 方法处理器列表
 * @param html 非空时直接加载该 HTML 内容，优先于 url
 */
@Composable
fun NativeWebView(
    url: String,
    onBack: (() -> Unit)?,
    title: String,
    showChrome: Boolean,
    bridgeHandlers: List<NativeBridgeHandler>,
    html: String?
) {
    // The dispatcher is created once and survives recomposition, and this same instance is handed
    // to the JavaScript interface in factory. Handler changes must therefore be applied to it in
    // place; building a new dispatcher would leave the page talking to the old one.
    val dispatcher = remember {
        BridgeDispatcher().also { it.registerAll(bridgeHandlers) }
    }
    // handlers 变化时重新注册
    DisposableEffect(bridgeHandlers) {
        // Clearing before registering makes handlers dropped from the new list stop answering.
        // onDispose has nothing to release because the dispatcher lives as long as the remembered
        // state.
        dispatcher.clear(); dispatcher.registerAll(bridgeHandlers)
        onDispose {}
    }

    // 跟踪最后加载的 URL，避免 Compose 重组时误触发 loadUrl 导致重复加载
    var loadedUrl by remember { mutableStateOf(url) }
    // Both records start equal to the initial inputs, so the first update pass finds nothing
    // changed and does not repeat the load that factory already started.
    var loadedHtml by remember { mutableStateOf(html) }
    // 导航状态: isLoading=加载中 / loadError=主文档加载错误 / hasLoadedSuccessfully=已成功加载过(true时不再显示全屏 loading)
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Once true it stays true until retry, so later navigations inside the page show only the thin
    // progress bar instead of the full-screen spinner.
    var hasLoadedSuccessfully by remember { mutableStateOf(false) }
    // 加载进度 0-100
    var progress by remember { mutableIntStateOf(0) }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // ── WebView ──
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color.White)
        ) {
            // factory runs once to build and configure the view and start the first load, update
            // runs on later recompositions, and onRelease stops and destroys the view when it
            // leaves the composition.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // The safe call means that if settings is null, the view keeps its default
                        // settings and none of the options below are applied.
                        settings?.apply {
                            // 基础设置
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            useWideViewPort = true
                            loadWithOverviewMode = true
                            cacheMode = WebSettings.LOAD_DEFAULT

                            // 混合内容：HTTP 脚本与框架不加载，图片与媒体照常
                            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                            // 地理位置
                            setGeolocationEnabled(true)
                        }
                        isVerticalScrollBarEnabled = false
                        isHorizontalScrollBarEnabled = false
                        // A transparent view lets the white Box behind it show until the page
                        // paints its own background.
                        setBackgroundColor(android.graphics.Color.TRANSPARENT)

                        // ── 注册 JavaScript Bridge（_paopaoBridge）
                        // H5 通过 _paopaoBridge.callNative(method, params, callbackId) 发起调用
                        val bridge = NativeBridgeJsInterface(dispatcher, this)
                        // The page reaches this object as window._paopaoBridge. It holds both the
                        // dispatcher and this view, and its ownPage flag is recomputed in
                        // onPageStarted.
                        addJavascriptInterface(
                            bridge,
                            "_paopaoBridge"
                        )

                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                AppLogger.d(TAG) { "onPageStarted: $url" }
                                // Each navigation resets the error and the progress, so an earlier
                                // failure does not hide the new load.
                                isLoading = true
                                loadError = null
                                progress = 0
                                // Bridge 只应答自有站点：接口域名，或本屏打开的页面所在域名（html 内容以其 baseURL 计）。
                                // 经链接或重定向到了别的站点就不再应答，回到自有站点再恢复；about:/data: 不改变现状
                                Uri.parse(url ?: "").takeIf { it.scheme == "http" || it.scheme == "https" }?.let { page ->
                                    bridge.ownPage = page.host == Uri.parse(AppConfig.Api.baseUrl).host ||
                                        page.host == Uri.parse(if (!html.isNullOrBlank()) "https://apis.map.qq.com/" else loadedUrl).host
                                }
                                // 在页面开始加载时注入 Bridge
                                injectBridgeScripts(view)
                                // The ownPage check above compares hosts only, and only for http
                                // or https pages; any other scheme leaves the previous flag as it
                                // was. The reference host is that of loadedUrl, or of the fixed
                                // base URL when html content is shown. For example, with the
                                // screen opened on host A and the API on host B, a redirect to
                                // host C sets the flag false, and navigating back to A sets it
                                // true again.
                                super.onPageStarted(view, url, favicon)
                            }

                            // Injecting again on finish is harmless on the same document because
                            // the script's __nativeBridgeInitialized flag makes the second run
                            // return immediately.
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // 每次页面加载完成都重新注入 Bridge
                                injectBridgeScripts(view)
                                // 仅当没有加载错误时清除 loading 状态（防止 error 状态被后续页面加载覆盖）
                                if (loadError == null) {
                                    // This is reached only when no main-frame error was recorded
                                    // during this load, so an error set in onReceivedError keeps
                                    // the error panel up after the page finishes.
                                    isLoading = false
                                    hasLoadedSuccessfully = true
                                }
                                super.onPageFinished(view, url)
                            }

                            // Returning super's value leaves every navigation, including links and
                            // redirects, to the WebView itself, which is why onPageStarted has to
                            // recheck which site the bridge answers for.
                            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                                // 使用默认处理
                                return super.shouldOverrideUrlLoading(view, url)
                            }

                            @Suppress("deprecation")
                            override fun onReceivedError(
                                view: WebView?,
                                errorCode: Int,
                                description: String?,
                                failingUrl: String?
                            ) {
                                // This older error callback only logs; the loading and error state
                                // are driven by the request-based overload below.
                                AppLogger.w(TAG) { "onReceivedError: $description url=$failingUrl" }
                                super.onReceivedError(view, errorCode, description, failingUrl)
                            }

                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?
                            ) {
                                // 只处理主框架错误
                                if (request?.isForMainFrame == true) {
                                    // Sub-resource failures such as images or scripts are skipped
                                    // by the check above, so one broken asset does not replace the
                                    // page with the error panel.
                                    val desc = error?.description?.toString() ?: ""
                                    AppLogger.w(TAG) { "主文档加载失败: $desc url=${request.url}" }
                                    // A blank description falls back to a fixed message, so
                                    // loadError is non-null whenever a main-frame error occurred;
                                    // the error panel depends on that to appear.
                                    loadError = desc.ifBlank { "页面加载失败" }
                                    isLoading = false
                                }
                                super.onReceivedError(view, request, error)
                            }
                        }

                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                // This feeds the top progress bar; the value is clamped to the
                                // range 0 to 100 when it is read.
                                progress = newProgress
                                super.onProgressChanged(view, newProgress)
                            }

                            // ── 地理位置权限请求
                            override fun onGeolocationPermissionsShowPrompt(
                                origin: String?,
                                callback: GeolocationPermissionsCallback?
                            ) {
                                // The request is granted for the origin and the WebView is asked
                                // to retain the grant; a null origin is passed as "*".
                                AppLogger.d(TAG) { "📍 地理位置权限请求: origin=$origin" }
                                // 自动允许并记住
                                callback?.invoke(origin ?: "*", true, true)
                            }

                            // ── 透传 H5 console 输出到 ADB logcat
                            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                                val msg = consoleMessage?.message() ?: ""
                                // DEBUG, LOG, WARNING and ERROR keep their own labels, while any
                                // other level or a null message becomes INFO.
                                val level = when (consoleMessage?.messageLevel()) {
                                    ConsoleMessage.MessageLevel.DEBUG -> "DEBUG"
                                    ConsoleMessage.MessageLevel.LOG -> "LOG"
                                    ConsoleMessage.MessageLevel.WARNING -> "WARN"
                                    ConsoleMessage.MessageLevel.ERROR -> "ERROR"
                                    else -> "INFO"
                                }
                                val loc = "${consoleMessage?.sourceId() ?: "?"}:${consoleMessage?.lineNumber() ?: 0}"
                                val fullMsg = "[H5 $level] $msg -- $loc"
                                // Only warnings and errors get their own logcat priority;
                                // everything else, debug included, is written at info level under
                                // the tag H5.Console.
                                when (consoleMessage?.messageLevel()) {
                                    ConsoleMessage.MessageLevel.WARNING -> Log.w("H5.Console", fullMsg)
                                    ConsoleMessage.MessageLevel.ERROR -> Log.e("H5.Console", fullMsg)
                                    else -> Log.i("H5.Console", fullMsg)
                                }
                                return super.onConsoleMessage(consoleMessage)
                            }
                        }

                        // 初始加载 URL（跟踪实际加载的 url 避免 Compose 重组时重复加载）
                        if (!html.isNullOrBlank()) {
                            // html 优先：用 loadDataWithBaseURL 注入 HTML 内容
                            loadDataWithBaseURL("https://apis.map.qq.com/", html, "text/html", "UTF-8", null)
                        } else {
                            // A blank html string counts as absent, so the url is loaded instead.
                            // Html content is given a fixed base URL, so relative references
                            // resolve against it and the ownPage host check has an origin to
                            // compare.
                            loadUrl(url)
                        }
                    }
                },
                onRelease = { view ->
                    view.stopLoading()
                    view.destroy()
                },
                update = { view ->
                    // Compose 重组时（如 bridgeHandlers 变化）只更新 handler，不重新加载页面
                    // ⚠️ 关键：不能无脑调用 loadUrl，否则每次重组都会导致 WebView 重新拉取页面
                    val urlChanged = url != loadedUrl
                    val htmlChanged = !html.isNullOrBlank() && html != loadedHtml
                    if (if (!html.isNullOrBlank()) htmlChanged else urlChanged) {
                        // html takes precedence: while html is non-blank, url changes are ignored
                        // and only a different html string reloads. For example, html going from
                        // null to "<p/>" triggers loadDataWithBaseURL, but a url change while that
                        // html stays the same triggers nothing.
                        if (!html.isNullOrBlank()) {
                            view.loadDataWithBaseURL("https://apis.map.qq.com/", html, "text/html", "UTF-8", null)
                            loadedHtml = html
                        } else {
                            // Recording the loaded value stops the next recomposition from loading
                            // it again. The handler re-sync below runs on every update, whether or
                            // not anything was loaded.
                            view.loadUrl(url)
                            loadedUrl = url
                        }
                    }
                    // 更新 BridgeDispatcher 的 handler 集合（每次重组都同步）
                    dispatcher.clear()
                    dispatcher.registerAll(bridgeHandlers)
                }
            )

            // 顶部进度条（加载中且未完成时显示）
            val clampedProgress = progress.coerceIn(0, 100)
            // For example, progress 45 gives a bar 45% wide. At 100 the fraction reaches 1, so the
            // bar is hidden even before onPageFinished clears isLoading.
            val progressFraction = clampedProgress / 100f
            if (isLoading && progressFraction < 1f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .height(2.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progressFraction)
                            .height(2.dp)
                            .background(WebViewTheme.progressColor)
                    )
                }
            }

            // ── 初始 loading 状态（整个页面正在加载）──
            if (isLoading && !hasLoadedSuccessfully) {
                // This overlay is drawn over the WebView, so the page stays hidden behind white
                // until the first successful finish.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(36.dp),
                            color = Color(0xFFCCCCCC),
                            strokeWidth = 3.dp
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("加载中…", color = Color(0xFF999999), fontSize = 14.sp)
                    }
                }
            }

            // ── 网络错误状态 ──
            if (loadError != null && !isLoading) {
                // The panel appears only after onReceivedError has set a message and stopped
                // loading, and it disappears as soon as a new load starts, because onPageStarted
                // clears loadError.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("页面加载失败", color = Color(0xFF333333), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        Text(loadError ?: "未知错误", color = Color(0xFF999999), fontSize = 13.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(24.dp))
                        // 重试按钮
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(WebViewTheme.progressColor)
                                .clickable {
                                    // Retry works by emptying loadedUrl and loadedHtml. The state
                                    // change causes recomposition, update then sees the input
                                    // differ from the empty record and calls loadUrl or
                                    // loadDataWithBaseURL again. Resetting hasLoadedSuccessfully
                                    // brings back the full-screen spinner.
                                    loadError = null
                                    isLoading = true
                                    hasLoadedSuccessfully = false
                                    progress = 0
                                    // 强制重新加载主内容
                                    loadedUrl = ""
                                    loadedHtml = ""
                                }
                                .padding(horizontal = 32.dp, vertical = 10.dp)
                        ) {
                            Text("重试", color = Color.White, fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * 注入 Bridge 到 WebView（Android）
 *
 * H5 侧通过 window.PaopaoBridge.callNative() 统一发起调用，
 * 内部转发给 addJavascriptInterface 注入的 window._paopaoBridge。
 */
private fun injectBridgeScripts(webView: WebView?) {
    if (webView == null) return
    try {
        // The init script returns at once if this document has already run it, or if
        // window._paopaoBridge lacks callNative. Otherwise it creates window.PaopaoBridge, whose
        // callNative stores a resolve/reject pair under an id such as cb_<time>_<n> and passes the
        // method, JSON params and id to the native interface. It settles on the
        // paopao_bridge_callback event: code 200 resolves, anything else rejects with msg. An
        // already initialized page SDK only gets its callbacks merged into the shared registry. A
        // Proxy turns unknown property calls into callNative.
        webView.evaluateJavascript(NATIVE_BRIDGE_INIT_JS, null)

        AppLogger.i(TAG) { "Bridge script injected" }
    } catch (e: Exception) {
        // Failures are logged and swallowed, so the page-load callbacks that call this never throw
        // because of injection.
        AppLogger.w(TAG) { "Bridge script injection failed: ${e.message}" }
    }
}

/** Bridge 初始化脚本：_paopaoBridge 可用时注册 PaopaoBridge 全局对象 */
internal val NATIVE_BRIDGE_INIT_JS = """
(function() {
    if (window.__nativeBridgeInitialized) return;
    window.__nativeBridgeInitialized = true;

    if (!window._paopaoBridge || typeof window._paopaoBridge.callNative !== 'function') {
        console.error('[NativeBridge] _paopaoBridge not available (addJavascriptInterface missing)');
        return;
    }

    var _callbacks = {};
    var _counter = 0;

    // 监听 Native → H5 回调
    window.addEventListener('paopao_bridge_callback', function(event) {
        var detail = event.detail;
        if (!detail || !detail.callbackId) return;
        var cb = _callbacks[detail.callbackId];
        if (cb) {
            delete _callbacks[detail.callbackId];
            try {
                var result = detail.result;
                if (typeof result === 'string') {
                    try { result = JSON.parse(result); } catch(e) {}
                }
                if (result && result.code === 200) {
                    cb.resolve(result);
                } else {
                    cb.reject(new Error((result && result.msg) || 'Unknown error'));
                }
            } catch(e) {
                cb.reject(e);
            }
        }
    });

    // 若 H5 自带的老 SDK 已初始化，仅补 callback 桥
    if (window.PaopaoBridge && window.PaopaoBridge._initialized) {
        // 共享 callback registry（老 SDK 的 _callbacks 可能已存在）
        var oldCb = window.PaopaoBridge._callbacks;
        if (oldCb) {
            for (var k in oldCb) {
                if (oldCb.hasOwnProperty(k)) _callbacks[k] = oldCb[k];
            }
        }
        window.PaopaoBridge._callbacks = _callbacks;
        console.log('[NativeBridge] Patched existing PaopaoBridge (shared callback registry)');
        return;
    }

    // 全新创建 PaopaoBridge
    window.PaopaoBridge = {
        _initialized: true,
        _callbacks: _callbacks,

        callNative: function(method, params) {
            if (params === void 0) { params = {}; }
            var self = this;
            return new Promise(function(resolve, reject) {
                var callbackId = 'cb_' + Date.now() + '_' + (++_counter);
                self._callbacks[callbackId] = { resolve: resolve, reject: reject };
                try {
                    window._paopaoBridge.callNative(method, JSON.stringify(params), callbackId);
                } catch(e) {
                    delete self._callbacks[callbackId];
                    reject(e);
                }
            });
        }
    };

    // Proxy 快捷语法：PaopaoBridge.getToken() → callNative('getToken', {})
    if (typeof Proxy !== 'undefined') {
        window.PaopaoBridge = new Proxy(window.PaopaoBridge, {
            get: function(target, prop) {
                if (prop in target) return target[prop];
                return function(params) {
                    return target.callNative(prop, params || {});
                };
            }
        });
    }

    console.log('[NativeBridge] Initialized — window.PaopaoBridge ready (via _paopaoBridge)');
})();
""".trimIndent()

/**
 * This is the tag for AppLogger output from this screen; forwarded H5 console lines use H5.Console
 * instead.
 */
private const val TAG = "NativeWebView.Android"
