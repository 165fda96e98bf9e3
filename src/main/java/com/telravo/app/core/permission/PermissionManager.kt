/*
 * Asks for runtime permissions in two stages. First comes a Compose rationale dialog laid over the
 * bound activity. Only if the user confirms does the system prompt follow, through a keyed
 * ActivityResultRegistry registration. Both stages suspend on the main thread until the user
 * answers, then resume with a Boolean. Every check and prompt goes through the weakly held
 * activity from bindActivity. With none bound, the private granted check is false, and dialogs and
 * system requests return false. Each PermissionType maps to an SDK-dependent list of Android
 * permissions, and isGranted and request accept a grant of any one of them.
 */
package com.telravo.app.core.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 运行时权限：先弹说明弹窗（允许 / 暂不），用户允许后再走系统授权；被拒后可引导去系统设置。
 * 需在 Activity onCreate 时 [bindActivity]；未绑定时所有请求按未授权处理。
 */
object PermissionManager {

    /**
     * A weak reference does not keep a finished activity alive; after collection everything here
     * behaves as unbound until bindActivity is called with the new activity.
     */
    private var activityRef: WeakReference<ComponentActivity>? = null
    /**
     * Gives each system request its own registry key ("permission_1", "permission_2", …), so
     * overlapping requests do not replace each other's callbacks.
     */
    private val requestSeq = AtomicInteger()
    /**
     * Lets the non-suspending showDeniedSettingsDialog run its dialog coroutine on the main
     * thread; nothing here cancels this scope.
     */
    private val dialogScope = MainScope()

    fun bindActivity(activity: ComponentActivity) {
        activityRef = WeakReference(activity)
    }

    fun currentActivity(): Activity? = activityRef?.get()

    /** 各权限类型对应的系统权限；任一授予即视为已授权 */
    private fun permissionsOf(type: PermissionType): List<String> = when (type) {
        PermissionType.MICROPHONE -> listOf(Manifest.permission.RECORD_AUDIO)
        PermissionType.CAMERA -> listOf(Manifest.permission.CAMERA)
        // Either fine or coarse location is enough, since callers check with any.
        PermissionType.LOCATION -> listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        PermissionType.NOTIFICATION ->
            if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        PermissionType.PHOTO_LIBRARY -> when {
            // On 34+ the user-selected permission is asked for too, so picking only some photos
            // still yields a grant that request reports as true.
            Build.VERSION.SDK_INT >= 34 -> listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            )
            Build.VERSION.SDK_INT >= 33 -> listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun granted(permission: String): Boolean {
        val activity = activityRef?.get() ?: return false
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun isGranted(type: PermissionType): Boolean {
        val permissions = permissionsOf(type)
        // Types with no runtime permission on this Android version (notifications below 13) count as granted.
        return permissions.isEmpty() || permissions.any { granted(it) }
    }

    /** 相册访问级别：Android 14+ 仅授予「所选照片」时为 PARTIAL */
    fun photoLibraryAccess(): PhotoAccess = when {
        // Full checks come before PARTIAL, so images plus user-selected reports FULL. On 34 with
        // only user-selected granted, the first two fail and the third gives PARTIAL.
        Build.VERSION.SDK_INT >= 33 && granted(Manifest.permission.READ_MEDIA_IMAGES) -> PhotoAccess.FULL
        Build.VERSION.SDK_INT < 33 && granted(Manifest.permission.READ_EXTERNAL_STORAGE) -> PhotoAccess.FULL
        Build.VERSION.SDK_INT >= 34 && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> PhotoAccess.PARTIAL
        else -> PhotoAccess.NONE
    }

    /**
     * 申请权限：已授权直接返回 true；否则先弹说明（[rationale]），用户点「允许」后发起系统授权。
     */
    suspend fun request(type: PermissionType, rationale: String = type.defaultRationale): Boolean {
        if (isGranted(type)) return true
        // Dismissing or choosing "not now" ends here without showing the system prompt.
        if (!showDialog(rationale, denied = false)) return false
        // For location, a result of [false, true] (coarse only) still returns true.
        return requestSystem(permissionsOf(type)).any { it }
    }

    /** 部分授权时重新拉起系统相册授权，以便用户追加可访问的照片 */
    suspend fun requestMorePhotos() {
        // The result is discarded; callers must re-read photoLibraryAccess afterwards to see what
        // changed.
        requestSystem(permissionsOf(PermissionType.PHOTO_LIBRARY))
    }

    /** 被拒后的引导弹窗：「前往设置」打开应用设置页 */
    fun showDeniedSettingsDialog(type: PermissionType, deniedMessage: String? = null) {
        val message = deniedMessage ?: "${type.defaultRationale}，请在系统设置中开启权限"
        // Returns at once; settings open only if the user later confirms the dialog.
        dialogScope.launch { if (showDialog(message, denied = true)) openAppSettings() }
    }

    fun openAppSettings() {
        val activity = activityRef?.get() ?: return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        // runCatching swallows the failure when no activity handles the settings intent.
        runCatching { activity.startActivity(intent) }
    }

    private suspend fun requestSystem(permissions: List<String>): List<Boolean> = withContext(Dispatchers.Main) {
        // No bound activity yields a single false, so request reports not granted.
        val activity = activityRef?.get() ?: return@withContext listOf(false)
        // An empty list yields a single true, so permission-free types succeed without a prompt.
        if (permissions.isEmpty()) return@withContext listOf(true)
        suspendCancellableCoroutine { cont ->
            val key = "permission_${requestSeq.incrementAndGet()}"
            var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
            // A keyed register without a lifecycle owner can be made at any time, but it stays
            // registered until unregister is called, which the callback and the cancellation
            // handler do.
            launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.RequestMultiplePermissions()) { result ->
                launcher?.unregister()
                // The granted re-check covers permissions missing from the result map, such as
                // when the prompt was interrupted; isActive stops a resume after cancellation.
                if (cont.isActive) cont.resume(permissions.map { result[it] == true || granted(it) })
            }
            cont.invokeOnCancellation { launcher.unregister() }
            // Launched only after the callback and cancellation handler are in place.
            launcher.launch(permissions.toTypedArray())
        }
    }

    /**
     * 在当前 Activity 上临时挂一个 ComposeView 弹出说明 / 引导弹窗，返回用户是否点了确认。
     */
    private suspend fun showDialog(message: String, denied: Boolean): Boolean = withContext(Dispatchers.Main) {
        // No bound activity counts as the user declining.
        val activity = activityRef?.get() ?: return@withContext false
        suspendCancellableCoroutine { cont ->
            val view = ComposeView(activity)
            // Both buttons and dismissal route here. The view is removed, and only the first call
            // resumes the coroutine.
            fun finish(ok: Boolean) {
                (view.parent as? ViewGroup)?.removeView(view)
                if (cont.isActive) cont.resume(ok)
            }
            view.setContent {
                // Tapping outside or pressing back dismisses with false.
                AlertDialog(
                    onDismissRequest = { finish(false) },
                    title = { Text(if (denied) "权限未开启" else "权限申请") },
                    text = { Text(message) },
                    confirmButton = {
                        if (denied) {
                            // The settings-guide variant confirms with a filled button; the
                            // rationale variant uses a text button.
                            Button(
                                onClick = { finish(true) },
                                shape = RoundedCornerShape(20.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6)),
                                content = ComposableSingletons_PermissionManager_androidKt.openSettingsButtonLabel,
                            )
                        } else {
                            TextButton(onClick = { finish(true) }, content = ComposableSingletons_PermissionManager_androidKt.allowButtonLabel)
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { finish(false) },
                            content = if (denied) ComposableSingletons_PermissionManager_androidKt.cancelButtonLabel
                            else ComposableSingletons_PermissionManager_androidKt.notNowButtonLabel,
                        )
                    },
                )
            }
            // The full-size host view is added over the activity's content only to carry the
            // dialog, and finish removes it again.
            activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // On cancellation the view is removed without resuming, since the coroutine is already
            // cancelled.
            cont.invokeOnCancellation { (view.parent as? ViewGroup)?.removeView(view) }
        }
    }
}
