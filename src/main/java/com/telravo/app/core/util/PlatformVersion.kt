/*
 * Downloads an update APK over HTTP on an IO coroutine scope, hashes it with MD5 while streaming,
 * and hands it to the system package installer. Progress and outcome are published through a state
 * flow that the UI can observe. The bound activity is held weakly and only its application context
 * is used, so bindActivity must come before downloadAndInstall, and setExpectedMd5 must come
 * before it for the hash to be checked. Control runs from downloadAndInstall through
 * downloadWithFallback to fetchToFile, then to launchInstall, which either opens the
 * unknown-sources settings page or posts an install intent to the main thread. After that settings
 * detour, retryPendingInstall reuses the saved file and the last measured hash held in this
 * singleton's shared fields.
 */
package com.telravo.app.core.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import com.telravo.app.core.ui.AppToast
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 平台版本工具 (Android — 程序内更新模式)
 *
 * 下载完成后自动调起安装器；缺少安装权限时引导用户开启。
 */
object PlatformVersion {

    // ===== 下载状态（供 UI 层订阅） =====

    private val _downloadState = MutableStateFlow<UpdateDownloadState>(UpdateDownloadState.Idle)
    /**
     * Read-only view of the private flow, so only this object writes states; collectors see only
     * the latest value, so progress updates that arrive faster than they are read are conflated.
     */
    val downloadState: StateFlow<UpdateDownloadState> = _downloadState

    /** 当前是否正在下载中 */
    fun isDownloading(): Boolean =
        _downloadState.value is UpdateDownloadState.Downloading

    // ===== 内部 =====

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Kept so that a new downloadAndInstall can cancel the previous job; the scope uses a
     * SupervisorJob, so one failed download does not cancel the scope for later ones.
     */
    private var downloadJob: Job? = null
    /**
     * Weak so that this long-lived object does not keep a destroyed activity alive; the methods
     * that need a context return early or report failure once it has been cleared.
     */
    private var activityRef: WeakReference<ComponentActivity>? = null

    /** 下载完成后的 APK 路径（供 retryPendingInstall 使用） */
    private var pendingApkFile: File? = null

    /** 安装意图是否已成功触发（用于判断是否需要补装） */
    private var installTriggered = false

    /** 主线程 Handler，用于调起设置页 / 安装器 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 期望的 MD5（空串表示不校验） */
    private var pendingMd5: String = ""

    /** 最近一次下载实测的 MD5 */
    private var actualMd5: String = ""

    /** 绑定 Activity，供取应用上下文 */
    fun bindActivity(activity: ComponentActivity) {
        // Replaces any earlier binding, so the most recently bound activity is used.
        activityRef = WeakReference(activity)
    }

    /** 当前应用版本名，取不到时返回 0.0.0 */
    @get:JvmName("appVersionValue")
    val appVersion: String get() = getAppVersion()

    /**
     * Reads versionName through the bound activity's application context and returns "0.0.0" when
     * nothing is bound, the package lookup throws, or versionName is null.
     */
    fun getAppVersion(): String {
        val pm = activityRef?.get()?.applicationContext ?: return "0.0.0"
        return try {
            // API 33 adds the PackageInfoFlags overload, and the int-flag form is deprecated
            // there; flags 0 request no extra package details.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.packageManager.getPackageInfo(pm.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") pm.packageManager.getPackageInfo(pm.packageName, 0)
            }
            info.versionName ?: "0.0.0"
        } catch (_: Exception) { "0.0.0" }
    }

    /** 预设期望 MD5（downloadAndInstall 之前调用，用于完整性校验） */
    fun setExpectedMd5(md5: String) { pendingMd5 = md5 }

    /**
     * Starts the download on the IO scope and returns at once, so results arrive only through
     * downloadState and toasts; silent suppresses only the start toast, and failure toasts still
     * appear.
     */
    fun downloadAndInstall(url: String, version: String, silent: Boolean = false) {
        // Without a bound activity no job is started and the state goes straight to Failed.
        val ctx = activityRef?.get()?.applicationContext ?: run {
            _downloadState.value = UpdateDownloadState.Failed("App 不在前台，无法开始下载")
            return
        }
        // 新任务开始前取消上一次下载
        downloadJob?.cancel()
        // Reset on each attempt so that an install flag or hash left by an earlier download does
        // not carry into this one.
        installTriggered = false
        actualMd5 = ""
        // Set before launching, so isDownloading is true immediately, before the first progress
        // update arrives.
        _downloadState.value = UpdateDownloadState.Downloading()
        if (!silent) AppToast.show("开始下载 v$version")
        logI("开始下载 v$version url=$url")

        downloadJob = scope.launch {
            try {
                val apkFile = downloadWithFallback(ctx, url, version)
                // Saved before the hash check so that retryPendingInstall can find it; on a
                // mismatch the file is deleted, and retryPendingInstall returns once the file no
                // longer exists.
                pendingApkFile = apkFile
                // 校验 MD5：仅当有 expectedMd5 时
                if (pendingMd5.isNotEmpty() && !pendingMd5.equals(actualMd5, ignoreCase = true)) {
                    apkFile.delete()
                    _downloadState.value = UpdateDownloadState.Failed("安装包校验失败，请重试")
                    return@launch
                }
                // Ready comes before launchInstall, which can still move the state to Failed if no
                // installer resolves or preparing the Uri throws.
                _downloadState.value = UpdateDownloadState.Ready
                launchInstall(ctx, apkFile)
            } catch (e: CancellationException) {
                // 协程取消：原样抛出
                throw e
            } catch (e: Exception) {
                // 异常路径一律：记日志 + 更新状态 + 提示
                val msg = failureMessage(e)
                // The log keeps the exception type, its message and the URL, while the user sees
                // only the shorter failureMessage text.
                logW("下载失败: $url → ${e.javaClass.simpleName}: ${e.message}")
                _downloadState.value = UpdateDownloadState.Failed(msg)
                AppToast.show(msg)
            }
        }
    }

    /**
     * Views the URL from the application context, so NEW_TASK is needed because that context is
     * not an activity; any failure to start, such as having no handler, becomes a toast.
     */
    fun openAppStore(url: String) {
        val activity = activityRef?.get() ?: return
        val ctx = activity.applicationContext
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        } catch (_: Exception) {
            AppToast.show("没有可用的浏览器")
        }
    }

    // ========================================================================
    // 日志
    // ========================================================================

    private const val TAG = "PlatformVersion"
    /**
     * Each message goes both to AppLogger and to Logcat under the same tag.
     */
    private fun logI(msg: String) { AppLogger.i(TAG, msg); Log.i(TAG, msg) }
    private fun logW(msg: String) { AppLogger.w(TAG, msg); Log.w(TAG, msg) }

    // ========================================================================
    // 下载：证书无效时直接失败，不改用 http
    // ========================================================================

    /**
     * https 下载因证书无效失败时记录日志并原样抛出，由调用方提示用户改用「浏览器下载」。
     */
    private fun downloadWithFallback(ctx: Context, rawUrl: String, version: String): File {
        // Every exception from fetchToFile is rethrown unchanged; the check only adds a log line
        // for https certificate-like failures, so failureMessage still decides the user's text.
        return try {
            fetchToFile(ctx, rawUrl, version)
        } catch (e: Exception) {
            if (rawUrl.startsWith("https://", ignoreCase = true) && isSslFailure(e)) {
                logW("https 证书失败（${e.message}）")
            }
            throw e
        }
    }

    /**
     * Streams the response into a uniquely named .part file while hashing it and emitting
     * progress, checks the byte count, and then moves the data onto the final name; on any throw,
     * the finally block removes the .part file.
     */
    private fun fetchToFile(ctx: Context, url: String, version: String): File {
        // APK 写入应用专属目录（无需存储权限）；取不到外部目录时退回内部 files/update
        val targetDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(ctx.filesDir, "update").apply { mkdirs() }
        if (!targetDir.exists()) targetDir.mkdirs()
        // The final name depends only on version, so downloading the same version again replaces
        // the earlier file, which is deleted before the request starts.
        val file = File(targetDir, "paopao_v${version}.apk")
        // The nanoTime suffix gives two attempts for the same version different partial files.
        val temp = File(targetDir, "paopao_v${version}_${System.nanoTime()}.part")
        if (file.exists()) file.delete()

        // HttpURLConnection does not follow redirects that switch between http and https, even
        // with instanceFollowRedirects set.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            // Both values are in milliseconds: 20 s to connect and 30 s for any single read to
            // stall, with no limit on the total download time.
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Accept", "*/*")
            // The User-Agent carries the current version name, or 0.0.0 when none can be read.
            setRequestProperty("User-Agent", "HuiyinApp/${getAppVersion()}")
        }
        try {
            // Reading responseCode sends the request and follows redirects; connection errors are
            // thrown here and still pass through the finally block.
            val code = conn.responseCode
            // 用 getContentLengthLong 避免 >2GB 时 int 截断；未知长度（-1）记 0
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: 0L
            logI("HTTP $code, total=$total, url=$url")
            // Non-2xx codes become DownloadHttpException so that failureMessage can choose text by
            // code.
            if (code !in 200..299) throw DownloadHttpException(code)

            val digest = MessageDigest.getInstance("MD5")
            var downloaded = 0L
            var lastEmitMs = 0L
            FileOutputStream(temp).use { out ->
                conn.inputStream.use { ins ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // read returns -1 at the end of the stream, takeIf turns that into null,
                        // and the elvis breaks the loop.
                        val n = ins.read(buf).takeIf { it >= 0 } ?: break
                        out.write(buf, 0, n)
                        // The digest is fed the same bytes that are written, so it covers exactly
                        // the file contents without a second read.
                        digest.update(buf, 0, n)
                        downloaded += n
                        val now = System.currentTimeMillis()
                        // Because lastEmitMs starts at 0, the first chunk always emits, and after
                        // that there is at most one update per 200 ms.
                        if (now - lastEmitMs >= 200) {
                            lastEmitMs = now
                            _downloadState.value = UpdateDownloadState.Downloading(downloaded, total)
                        }
                    }
                }
            }
            // contentLength 已知时，下载字节必须与之完全一致；否则内容不完整
            if (total > 0 && downloaded != total) {
                temp.delete()
                // For example, receiving 31,457,280 of 52,428,800 bytes throws
                // DownloadIncompleteException(31457280, 52428800), which the user sees as 30MB /
                // 50MB.
                throw DownloadIncompleteException(downloaded, total)
            }
            // 0 字节下载视为失败
            if (downloaded <= 0) {
                temp.delete()
                throw DownloadIncompleteException(0, total)
            }
            // BigInteger with signum 1 treats the 16 digest bytes as unsigned, and %032x zero-pads
            // the result, so digests with leading zero bytes still give 32 hex characters.
            actualMd5 = String.format("%032x", BigInteger(1, digest.digest()))
            // When the total was unknown, downloaded also serves as the total, so the last update
            // reads as complete.
            _downloadState.value = UpdateDownloadState.Downloading(downloaded, total.takeIf { it > 0 } ?: downloaded)

            // If renameTo fails, copying and then deleting produces the same final file.
            if (temp.exists() && !temp.renameTo(file)) {
                temp.copyTo(file, overwrite = true)
                temp.delete()
            }
            return file
        } finally {
            // Runs on every exit; after a successful rename the .part file is already gone, so
            // only failed attempts leave something to delete.
            conn.disconnect()
            if (temp.exists()) temp.delete()
        }
    }

    // ========================================================================
    // 安装
    // ========================================================================

    private fun launchInstall(ctx: Context, apkFile: File) {
        // Returns immediately, and the work runs on the IO scope; activities are started only from
        // mainHandler posts on the main thread.
        scope.launch {
            try {
                // Android 8.0+ 需要启用未知来源安装权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // When install permission is missing, the file stays in pendingApkFile so that
                    // retryPendingInstall can pick it up after the user grants permission.
                    val canInstall = ctx.packageManager.canRequestPackageInstalls()
                    if (!canInstall) {
                        AppLogger.w(TAG, "缺少安装权限，引导用户开启")
                        // 在主线程跳转设置页
                        mainHandler.post {
                            // Kept false so that retryPendingInstall proceeds once the user comes
                            // back with permission granted.
                            installTriggered = false
                            try {
                                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                    // The package: data targets this app's entry in settings
                                    // rather than the general list.
                                    data = Uri.parse("package:${ctx.packageName}")
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                ctx.startActivity(intent)
                                AppToast.show("请开启「允许安装未知应用」权限以完成更新")
                            } catch (e: Exception) {
                                AppLogger.w(TAG, "无法打开未知来源设置: ${e.message}")
                                AppToast.show("请在系统设置中手动开启安装权限")
                            }
                        }
                        return@launch
                    }
                }

                // Android 10+ 先复制到 MediaStore 公共 Download 取 content:// Uri，失败自动回退 FileProvider
                val installUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // A null from copyApkToMediaStore falls back to a FileProvider Uri; if no
                    // provider with that authority is configured, getUriForFile throws and the
                    // outer catch reports Failed.
                    copyApkToMediaStore(ctx, apkFile)
                        ?: FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apkFile)
                } else {
                    FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apkFile)
                }

                // 在主线程调起安装器
                mainHandler.post {
                    try {
                        val installIntent = Intent(Intent.ACTION_VIEW).apply {
                            // The APK MIME type is what lets a package installer resolve this view
                            // intent.
                            setDataAndType(installUri, "application/vnd.android.package-archive")
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // The read grant lets the installer open a content Uri that it could
                            // not otherwise read.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // Checking resolution first avoids ActivityNotFoundException, and
                        // installTriggered is set only when an installer exists.
                        if (installIntent.resolveActivity(ctx.packageManager) != null) {
                            installTriggered = true
                            ctx.startActivity(installIntent)
                            logI("已自动调起安装: ${apkFile.name}")
                        } else {
                            AppLogger.w(TAG, "没有可用的安装器")
                            _downloadState.value = UpdateDownloadState.Failed("系统没有可用的安装器")
                        }
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "安装调起失败: ${e.message}")
                        _downloadState.value = UpdateDownloadState.Failed("调起安装失败，请用「浏览器下载」")
                    }
                }
            } catch (e: Exception) {
                // Catches failures while preparing the Uri; the posted block runs later on the
                // main thread and has its own catch.
                AppLogger.w(TAG, "安装准备失败: ${e.message}")
                _downloadState.value = UpdateDownloadState.Failed("安装文件准备失败，请重试")
            }
        }
    }

    /** 安装权限已授权且尚未调起安装时，重试待安装 APK */
    fun retryPendingInstall() {
        // Any install already started, a missing or deleted file, no bound activity, or permission
        // still not granted makes this a no-op.
        if (installTriggered) return
        val f = pendingApkFile ?: return
        if (!f.exists()) return
        val ctx = activityRef?.get()?.applicationContext ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) return
        AppLogger.i(TAG, "检测到安装权限已授权，补装: ${f.name}")
        // MD5 兜底：再次比对期望值与实测值
        if (pendingMd5.isNotEmpty() && !pendingMd5.equals(actualMd5, ignoreCase = true)) {
            AppLogger.w(TAG, "补装 MD5 不匹配")
            f.delete()
            _downloadState.value = UpdateDownloadState.Failed("安装包校验失败，请重试")
            return
        }
        _downloadState.value = UpdateDownloadState.Ready
        // Goes through launchInstall again, which checks the permission once more and copies the
        // file to MediaStore again.
        launchInstall(ctx, f)
    }

    /**
     * 把 APK 拷贝到 MediaStore 公共 Downloads 目录，返回 `content://` Uri。
     *
     * - 路径：`Environment.DIRECTORY_DOWNLOADS`
     * - 失败返回 null，调用方应自动回退 FileProvider
     */
    private fun copyApkToMediaStore(ctx: Context, apkFile: File): Uri? {
        // Inserts a pending Downloads row, writes the APK bytes into it, and then sets IS_PENDING
        // to 0 to publish it; any failure returns null so that the caller can fall back.
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, apkFile.name)
                put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // IS_PENDING=1：写入完成前对其他应用不可见
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = ctx.contentResolver
            val destUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return null
            // A null output stream means nothing was written, so the inserted row is deleted
            // rather than left pending and empty.
            resolver.openOutputStream(destUri)?.use { out ->
                apkFile.inputStream().use { input -> input.copyTo(out) }
            } ?: run { resolver.delete(destUri, null, null); return null }
            // Reuses the same ContentValues after clearing them, so the update changes only
            // IS_PENDING.
            values.apply { clear(); put(MediaStore.Downloads.IS_PENDING, 0) }
            resolver.update(destUri, values, null, null)
            AppLogger.i(TAG, "APK 已发布到 MediaStore: $destUri")
            destUri
        } catch (e: Exception) {
            AppLogger.w(TAG, "MediaStore 复制失败: ${e.message}")
            null
        }
    }

    // ========================================================================
    // 错误分类：便于 UI 层给出准确提示
    // ========================================================================

    private class DownloadHttpException(val code: Int) : Exception("HTTP $code")
    /**
     * failureMessage chooses its text by total: a positive total reads as an interrupted download,
     * and 0 reads as empty content.
     */
    private class DownloadIncompleteException(val downloaded: Long, val total: Long) :
        Exception("下载不完整 $downloaded/$total")

    /** 判断是否为证书类失败（用于日志记录） */
    private fun isSslFailure(e: Throwable?): Boolean {
        /**
         * Walks at most five levels of the cause chain, matching an SSLException or a message that
         * mentions SSL or certificates in English or Chinese; the depth limit also ends a cyclic
         * cause chain.
         */
        var cur: Throwable? = e
        var depth = 0
        while (cur != null && depth < 5) {
            if (cur is SSLException) return true
            val msg = cur.message ?: ""
            if (msg.contains("SSL", ignoreCase = true) ||
                msg.contains("certificate", ignoreCase = true) ||
                msg.contains("证书")
            ) return true
            cur = cur.cause
            depth++
        }
        return false
    }

    /** 将任意异常转为面向用户的简短中文文案 */
    private fun failureMessage(e: Exception): String = when (e) {
        is DownloadHttpException -> when {
            // For example, 503 falls in 500..599 and asks the user to retry later, while 410 falls
            // to else and points to the browser download; the MB figures below use integer
            // division, so 1,572,864 bytes show as 1MB.
            e.code == 403 -> "下载被拒绝（HTTP 403），请点「浏览器下载」"
            e.code == 404 -> "下载地址无效（HTTP 404），请点「浏览器下载」"
            e.code in 500..599 -> "服务器繁忙（HTTP ${e.code}），请稍后重试"
            else -> "下载失败（HTTP ${e.code}），请点「浏览器下载」"
        }
        is DownloadIncompleteException -> if (e.total > 0) {
            "下载中断（${e.downloaded / 1024 / 1024}MB / ${e.total / 1024 / 1024}MB），请重试"
        } else "下载内容为空，请点「浏览器下载」"
        is UnknownHostException -> "域名解析失败，请检查网络后重试"
        is SSLException -> "下载地址证书无效，请点「浏览器下载」"
        is SocketTimeoutException -> "网络超时，请重试"
        else -> "下载失败：${e.message ?: e.javaClass.simpleName}"
    }
}
