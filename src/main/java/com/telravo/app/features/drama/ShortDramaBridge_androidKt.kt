/*
 * Embeds a short-drama SDK's swipe feed fragment in Compose and adjusts the SDK's own views in
 * place so they fit the app's layout. The Compose entry point gates rendering, binds the current
 * user, and creates one widget per pair of episode settings. It then attaches that widget's
 * fragment to a FragmentContainerView whose global-layout listener reapplies the SDK view
 * overrides on each layout pass. Other helpers build a share overlay from a series map, scale the
 * SDK's video and cover views to a contain rect above a bottom obstruction, and restyle the like
 * and favor controls. SDK views are found through id names resolved at runtime, and the resolved
 * ids and styled buttons are kept in file-level state that persists across calls.
 */
package com.telravo.app.features.drama

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.util.TypedValue
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.core.business.view.like.DJXLikeButton
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.abs

private const val TAG = "ShortDrama"

// ===== 入口栏样式 =====
/** 入口栏标签颜色（ARGB） */
internal val ENTER_BAR_TAG_COLOR = 0x33FFFFFF

/** 入口栏背景色（ARGB） */
internal val ENTER_BAR_COLOR = 0xFF000000.toInt()

/** 入口栏高度 */
private const val ENTER_BAR_HEIGHT_DP = 56

/** 入口栏主文字 */
private const val ENTER_BAR_TEXT_SP = 15f

/** 入口栏标签文字 */
private const val ENTER_BAR_TAG_SP = 11f

/** 底栏圆角 */
private const val EPISODE_BAR_RADIUS_DP = 10

// ===== 详情页：底部选集栏 =====
/** 选集栏背景色（ARGB） */
internal val EPISODE_BAR_COLOR = 0xCC1E1E1E.toInt()
/** 选集栏高度 */
private const val EPISODE_BAR_HEIGHT_DP = 44
/** 选集栏文字字号 */
private const val EPISODE_BAR_TEXT_SP = 15f
/** 选集栏左右边距 */
private const val EPISODE_BAR_H_MARGIN_DP = 16
/** 选集栏距底部距离 */
private const val EPISODE_BAR_BOTTOM_DP = 6
/** 选集栏间距 */
private const val EPISODE_BAR_GAP_DP = 8
/** 视频内容与选集栏之间的空隙 */
private const val EPISODE_CONTENT_GAP_DP = 8
/** 进度条区高度 */
private const val SEEK_AREA_DP = 24
/** 点赞/收藏图标尺寸 */
private const val SDK_ICON_DP = 28
/** 操作按钮尺寸 */
private const val ACTION_BUTTON_DP = 36
// ===== 操作按钮位置 =====
/** 点赞/收藏按钮上移距离（dp） */
private const val ACTION_LIFT_DP = 72
/** 分享图标尺寸 */
private const val SHARE_ICON_DP = 36
/** 点赞/收藏与分享按钮间距 */
private const val SHARE_GAP_DP = 25
/** 分享及计数文字字号 */
private const val SHARE_LABEL_SP = 11f

/** SDK 封面视图类名 */
private const val SDK_COVER_VIEW_CLASS = "com.bytedance.sdk.djx.core.business.view.DJXDrawCoverView"

/** 需要整体上移的 SDK 视图 id 名称 */
private val LIFTED_SDK_VIEWS = listOf(
    "djx_draw_item_like_anim_layout",
    "djx_btn_draw_like",
    "djx_tv_draw_like_num",
    "djx_btn_draw_favor",
    "djx_tv_draw_favor",
)

/** 已设置过图标尺寸的点赞/收藏按钮（弱引用） */
private val styledLikeButtons: MutableSet<View> = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

/** SDK 进度条区 id（按名称查找后缓存） */
private var sdkSeekLayoutId = 0
/** SDK「进入播放页」背景条 id */
private var sdkEnterBgId = 0
/** SDK「进入播放页」文字区 id */
private var sdkEnterLayoutId = 0

/** 免费集数上限 */
private const val MAX_FREE_EPISODES = 20

/** 解锁集数上限 */
private const val MAX_UNLOCK_EPISODES = 10

/** 穿山甲应用 id */
private const val CSJ_APP_ID = "YOUR_CSJ_APP_ID"

/** 穿山甲 SDK 配置文件名 */
private const val CSJ_CONFIG_NAME = "SDK_Setting.json"

/**
 * Renders nothing unless both isActive and visible are true. When either turns false,
 * SdkRecommendFeed leaves composition, and its AndroidView onRelease then removes the SDK
 * fragment.
 */
@Composable
fun ShortDramaFeed(
    isActive: Boolean,
    freeEpisodes: Int,
    adEpisodes: Int,
    modifier: Modifier,
    onPageChanged: (Int) -> Unit,
    visible: Boolean,
) {
    // 未激活时不渲染
    if (!isActive) return
    // 不可见时不渲染 SDK Fragment
    if (!visible) return
    SdkRecommendFeed(freeEpisodes, adEpisodes, modifier, onPageChanged)
}

// ---------- 适配日志 ----------
private const val FIT_LOG = true

private fun fitLog(msg: String) {
    if (FIT_LOG) android.util.Log.i("ShortDramaFit", msg)
}

/**
 * 短剧滑滑流：
 *   - 在 FragmentContainerView 中挂载 SDK 的 draw Fragment（按 tag 标识）
 *   - 布局变化时调用 applySdkViewOverrides 调整 SDK 视图
 *   - 容器释放时移除 Fragment
 */

@Composable
private fun SdkRecommendFeed(
    freeEpisodes: Int, adEpisodes: Int, modifier: Modifier, onPageChanged: (Int) -> Unit
) {
    // The activity is remembered per context and is null when no FragmentActivity is found in the
    // wrapper chain. In that case update returns early and no fragment is ever attached.
    val context = LocalContext.current
    val activity = remember(context) { context.findFragmentActivity() }

    // 当前用户变化时重新绑定 SDK 用户
    val serverUserId = com.telravo.app.core.storage.AccountManager.getCurrentServerUserId()
    // Keyed on the server user id, so bindUser runs on first composition and again each time the
    // id changes.
    LaunchedEffect(serverUserId) { ShortDramaAndroid.bindUser(serverUserId) }

    // 容器 View id
    val containerId = remember { View.generateViewId() }
    // Fragment 用 tag 标识
    val fragTag = remember { "short_drama_draw_$containerId" }

    // 集数参数变化时重建挂载状态与 SDK 实例；监听器跨重组复用
    val holder = remember(freeEpisodes, adEpisodes) { AttachHolder() }
    // Both remembers are keyed on freeEpisodes and adEpisodes. Changing either yields a new holder
    // and an empty widget slot, so update stops treating the container as already attached and
    // waits for the new widget.
    val widgetHolder = remember(freeEpisodes, adEpisodes) { mutableStateOf<IDJXWidget?>(null) }
    // Remembered without keys, so every widget created below receives the same listener object.
    // The SideEffect swaps in the latest callback after each recomposition.
    val pageListener = remember { FeedPageListener() }
    SideEffect { pageListener.onPageChanged = onPageChanged }  // 每重组刷新，防 stale
    // The widget arrives asynchronously. Until it does, update sees a null fragment and returns.
    // Writing widgetHolder.value then reruns update, because update reads that state.
    LaunchedEffect(freeEpisodes, adEpisodes, containerId) {
        widgetHolder.value = ShortDramaAndroid.createDrawWidget(freeEpisodes, adEpisodes, pageListener)
    }

    // The container keeps the remembered id, so the tag and id stay stable across recompositions.
    // The layout listener is registered only while the view is attached to a window and is removed
    // on detach.
    AndroidView(
        factory = { ctx ->
            val c = FragmentContainerView(ctx).apply { id = containerId }
            // 每次布局时重新调整 SDK 视图
            val globalLayoutListener = android.view.ViewTreeObserver.OnGlobalLayoutListener {
                // Runs on every global layout pass. applySdkViewOverrides writes to a view only
                // when the value differs, so its own changes settle instead of triggering endless
                // layout passes.
                applySdkViewOverrides(c)
            }
            c.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
                }
                override fun onViewDetachedFromWindow(v: View) {
                    v.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
                }
            })
            c
        },
        modifier = modifier,
        onRelease = { view ->
            // 容器释放时：若 SDK Fragment 还在，显式移除
            val fm = activity?.supportFragmentManager
            val existing = fm?.findFragmentByTag(fragTag)
            if (fm != null && existing != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state. Resetting attachedContainerId to -1 makes a later update attach
                // again.
                fm.beginTransaction().remove(existing).commitAllowingStateLoss()
            }
            holder.attachedContainerId = -1
            if (com.telravo.app.core.config.AppConfig.App.debug) { println("🟢 [ShortDrama] 短剧滑滑流已销毁") }
        },
        update = { view ->
            if (activity == null) return@AndroidView
            val fm = activity.supportFragmentManager ?: return@AndroidView
            val frag = widgetHolder.value?.fragment ?: return@AndroidView
            if (holder.attachedContainerId == view.id) return@AndroidView
            val existing = fm.findFragmentByTag(fragTag)
            if (existing != null) {
                // A fragment left under the same tag, such as one from a widget built for earlier
                // episode settings, is removed first. replace then puts the current fragment in
                // the container. Recording the container id makes later update calls skip until
                // the holder is recreated.
                fm.beginTransaction().remove(existing).commitAllowingStateLoss()
            }
            fm.beginTransaction()
                .replace(view.id, frag, fragTag)
                .commitAllowingStateLoss()
            holder.attachedContainerId = view.id
        }
    )
}

/** 创建短剧分享浮层：[series] 为剧集 Map；[detailPage] 为 true 时显示选集栏，
 *  否则显示入口栏 */
internal fun createShareOverlay(container: ViewGroup?, series: Map<String, Any?>?, detailPage: Boolean = false): View? {
    // Returns null when there is no container or the series map has no positive drama id, so
    // callers get no overlay in those cases.
    val context = container?.context ?: return null
    val item = dramaItemFromMap(series) ?: return null
    val ratio = videoAspectOf(series)
    val w = series?.get("video_width"); val h = series?.get("video_height")
    fitLog("overlay ${item.title} aspect=$ratio vw=$w vh=$h")
    return DramaShareOverlay(context, videoAspectOf(series)).apply {
        bindShareButton(item) {
            // 点击分享 → 打开分享面板 Activity
            DramaSharePickerActivity.start(context, item)
        }
        // detailPage selects the episode bar; otherwise the enter bar gets a label and an optional
        // status tag.
        if (detailPage) {
            bindEpisodeBar(episodeBarLabel(series))
        } else {
            bindEnterBar(enterBarLabel(series), enterBarTag(series))
        }
    }
}

/** 视频宽高比（宽/高）；0 = 未知 */
private fun videoAspectOf(series: Map<String, Any?>?): Float {
    // Accepts any Number. For example, 1080 by 1920 gives 0.5625. A missing or non-positive side
    // gives 0, and the fit code then falls back to the view's own aspect.
    val w = (series?.get("video_width") as? Number)?.toFloat() ?: 0f
    val h = (series?.get("video_height") as? Number)?.toFloat() ?: 0f
    return if (w > 0f && h > 0f) w / h else 0f
}

/** 详情页选集栏文字：选集 · 状态 · 总集数 */
private fun episodeBarLabel(series: Map<String, Any?>?): String {
    // Example: status 1 and total 80 give "选集 · 连载中 · 全80集". A missing status and total 0 give
    // just "选集". Statuses other than 0 and 1 add no part.
    val status = (series?.get("status") as? Number)?.toInt() ?: -1
    val total = (series?.get("total") as? Number)?.toInt() ?: 0
    val parts = mutableListOf("选集")
    when (status) {
        0 -> parts.add("已完结")
        1 -> parts.add("连载中")
    }
    if (total > 0) parts.add("全${total}集")
    return parts.joinToString(" · ")
}

/** 入口栏主文字：含总集数 */
private fun enterBarLabel(series: Map<String, Any?>?): String {
    val total = (series?.get("total") as? Number)?.toInt() ?: 0
    // Example: total 30 gives "观看完整短剧 · 全30集"; a missing or zero total drops the count.
    return if (total > 0) "观看完整短剧 · 全${total}集" else "观看完整短剧"
}

/** 入口栏状态标签：已完结 / 连载中 */
private fun enterBarTag(series: Map<String, Any?>?): String? {
    // Returns null for a missing status or any value other than 0 or 1.
    val status = (series?.get("status") as? Number)?.toInt()
    return when (status) {
        0 -> "已完结"
        1 -> "连载中"
        else -> null
    }
}

/** 剧集 Map → DramaItem；缺少有效 drama_id 时返回 null */
private fun dramaItemFromMap(m: Map<String, Any?>?): DramaItem? {
    if (m.isNullOrEmpty()) return null
    // drama_id may be a number or a numeric string, so "123" becomes 123. Non-numeric text and
    // values of 0 or below make the item null.
    val id = (m["drama_id"] as? Number)?.toLong() ?: m["drama_id"]?.toString()?.toLongOrNull() ?: return null
    if (id <= 0) return null
    // Falls back to the first cover_list entry when cover_image is missing or blank. The result is
    // empty if neither exists.
    val cover = m["cover_image"]?.toString().orEmpty().ifBlank { (m["cover_list"] as? List<*>)?.firstOrNull()?.toString().orEmpty() }
    // create_time is treated as seconds and multiplied by 1000 for createTime.
    return DramaItem(
        id = id,
        title = m["title"]?.toString().orEmpty(),
        cover = cover,
        totalEpisodes = (m["total"] as? Number)?.toInt() ?: 0,
        // 已看到的集数，缺省 0
        index = (m["index"] as? Number)?.toInt() ?: 0,
        createTime = ((m["create_time"] as? Number)?.toLong() ?: 0L) * 1000L,
    )
}

/** 用 translationY 把 SDK 底部视图移到距底 [targetBottom] 的位置 */
internal fun moveSdkBottomView(view: View?, targetBottom: Int) {
    val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    // Example: bottomMargin 100 and targetBottom 40 give translationY 60, shifting the view down
    // 60 px. The 0.5 px tolerance avoids rewriting an unchanged value on every call.
    val ty = (params.bottomMargin - targetBottom).toFloat()
    if (abs(view.translationY - ty) > 0.5f) view.translationY = ty
}

// ---------- 视频视图适配 ----------


/**
 * 遍历视图树，把 SDK 的视频渲染层（TextureView）和封面视图按 contain 方式缩放归位：
 * 画面完整显示、不裁切。[bottomObstruction] 为底部被遮挡的高度（px）。
 */
internal fun applyContainVideoScale(root: ViewGroup, videoAspect: Float, bottomObstruction: Int = 0) {
    // Depth-first walk with an explicit stack. A matched render or cover view is not descended
    // into; only other ViewGroups have their children pushed.
    val stack = ArrayDeque<View>()
    stack.addLast(root)
    while (stack.isNotEmpty()) {
        val v = stack.removeLast()
        when {
            // 只处理 SDK 包内的渲染视图
            v is TextureView && v.javaClass.getName().startsWith("com.bytedance.sdk.djx") -> {
                fitRenderView(v, videoAspect, bottomObstruction)
            }
            // The cover is matched by exact class name, while render views match any TextureView
            // whose class name has the SDK package prefix.
            v is ImageView && v.javaClass.getName() == SDK_COVER_VIEW_CLASS -> {
                fitCoverView(v, videoAspect, bottomObstruction)
            }
            v is ViewGroup -> for (i in 0 until v.childCount) stack.addLast(v.getChildAt(i))
        }
    }
}

/**
 * contain 计算：在容器宽 [pw]、可用高（[ph] 减去 [bottomObstruction]）内按视频宽高比等比放入。
 * 横屏视频（宽高比 > 1）在可用区内上下居中，其余贴可用区底边。
 * 参数不可用时返回 null。
 */
private fun containRect(videoAspect: Float, pw: Int, ph: Int, bottomObstruction: Int): ContainRect? {
    if (pw <= 0 || ph <= 0 || videoAspect <= 0f) return null
    // coerceAtLeast(1) keeps the divisor positive even when the obstruction is as tall as the
    // container.
    val fullH = (ph - bottomObstruction).coerceAtLeast(1)
    val pr = pw.toFloat() / fullH.toFloat()
    val targetW: Float
    val targetH: Float
    // Example: pw 1080, ph 2000, obstruction 200 give fullH 1800 and pr 0.6. A 16:9 video (1.778)
    // fills the width as 1080 by 607.5. A 9:16 video (0.5625) fills the height as 1012.5 by 1800.
    if (videoAspect >= pr) {
        // 视频比可用区更宽：宽度撑满
        targetW = pw.toFloat()
        targetH = targetW / videoAspect
    } else {
        // 视频比可用区更高：高度撑满
        targetH = fullH.toFloat()
        targetW = targetH * videoAspect
    }
    // For the 16:9 case the bottom is (1800 + 607.5) / 2 = 1203.75, which centres the picture in
    // the 1800 px area. A portrait video's bottom is 1800, sitting on the obstruction.
    val bottom = if (videoAspect > 1f) (fullH + targetH) / 2f else fullH.toFloat()
    return ContainRect(targetW, targetH, bottom)
}

/**
 * 把渲染层按 contain 结果缩放（中心为 pivot）并平移到目标位置。
 * 未给出视频宽高比时用渲染层自身宽高比；已填满容器高度时不处理。
 */
private fun fitRenderView(v: View, videoAspect: Float, bottomObstruction: Int) {
    val parent = v.parent as? View ?: return
    val pw = parent.width; val ph = parent.height
    val bw = v.width; val bh = v.height
    if (pw <= 0 || ph <= 0 || bw <= 0 || bh <= 0) return
    val aspect = when {
        videoAspect > 0f -> videoAspect
        // Without a known video aspect, a view already spanning the parent's height is left
        // untouched.
        bh >= ph - 1 -> return           // 自身已填满高度就不动
        else -> bw.toFloat() / bh       // 回退为自身宽高比
    }
    val rc = containRect(aspect, pw, ph, bottomObstruction) ?: return
    // Scales are relative to the view's unscaled size. tx moves the view's centre to the parent's
    // centre.
    val sx = rc.w / bw.toFloat()
    val sy = rc.h / bh.toFloat()
    val tx = pw / 2f - v.left - bw / 2f   // 横向居中
    // This moves the view centre to rc.bottom minus half of rc.h. With the pivot at the centre,
    // the scaled bottom lands on rc.bottom. Example: a 1080 by 1920 view at top 0 with the 16:9
    // rect gives sy 0.316 and ty −60.
    val ty = rc.bottom - v.top - (rc.h + bh) / 2f   // 画面底边对齐 rc.bottom
    // 已套用相同参数就跳过
    if (abs(v.scaleX - sx) < 0.001f && abs(v.scaleY - sy) < 0.001f &&
        abs(v.translationX - tx) < 0.5f && abs(v.translationY - ty) < 0.5f) return
    // The pivot is set to the centre so that scaling shrinks the view symmetrically, which the
    // translation maths above depends on.
    v.pivotX = bw / 2f; v.pivotY = bh / 2f
    v.scaleX = sx; v.scaleY = sy
    v.translationX = tx; v.translationY = ty
    fitLog("render ${bw}x$bh p=${pw}x$ph a=$aspect s=$sx,$sy t=$tx,$ty")
}

/**
 * 让 SDK 封面视图与视频渲染层保持同样的 contain 位置：
 * 封面用 FIT_CENTER 显示，再按图片实际显示尺寸缩放（中心为 pivot）并平移。
 * 未给出视频宽高比时用封面视图自身宽高比；已填满容器高度时不处理。
 */
private fun fitCoverView(cover: ImageView, videoAspect: Float, bottomObstruction: Int) {
    val parent = cover.parent as? View ?: return
    val pw = parent.width; val ph = parent.height
    val vw = cover.width; val vh = cover.height
    if (pw <= 0 || ph <= 0 || vw <= 0 || vh <= 0) return

    val aspect = when {
        videoAspect > 0f -> videoAspect
        vh >= ph - 1 -> return
        else -> vw.toFloat() / vh.toFloat()
    }
    // FIT_CENTER is forced so that the displayed image size can be derived below; that derivation
    // assumes the image has the given aspect.
    if (cover.scaleType != ImageView.ScaleType.FIT_CENTER) cover.scaleType = ImageView.ScaleType.FIT_CENTER
    val rc = containRect(aspect, pw, ph, bottomObstruction) ?: return

    // FIT_CENTER 下图片在视图内的显示尺寸
    val drawW: Float; val drawH: Float
    // Example: a 1080 by 1920 cover view (0.5625) showing a 16:9 image fills the width, so it
    // draws at 1080 by 607.5. Against the same rect, the scale is 1 and transY is −60, matching
    // the render view.
    if (aspect < vw.toFloat() / vh.toFloat()) {
        drawH = vh.toFloat(); drawW = vh.toFloat() * aspect
    } else {
        drawW = vw.toFloat(); drawH = vw.toFloat() / aspect
    }
    val scaleX = rc.w / drawW
    val scaleY = rc.h / drawH
    val transX = pw / 2f - cover.left - vw / 2f
    val transY = rc.bottom - rc.h / 2f - cover.top - vh / 2f
    if (abs(cover.scaleX - scaleX) < 0.001f && abs(cover.scaleY - scaleY) < 0.001f &&
        abs(cover.translationX - transX) < 0.5f && abs(cover.translationY - transY) < 0.5f) return
    cover.pivotX = vw / 2f; cover.pivotY = vh / 2f
    cover.scaleX = scaleX; cover.scaleY = scaleY
    cover.translationX = transX; cover.translationY = transY
    fitLog("cover ${vw}x$vh p=${pw}x$ph a=$aspect disp=${drawW}x$drawH s=$scaleX,$scaleY t=$transX,$transY")
}

/** 调整 SDK 点赞/收藏按钮：整体上移、统一按钮与图标尺寸、统一计数文字字号 */
internal fun styleSdkActionButtons(root: ViewGroup) {
    val res = root.resources
    val pkg = root.context.packageName
    // Converts dp to px with the screen density. For example, density 3 gives a 108 px button, an
    // 84 px icon and a 216 px lift.
    val buttonPx = (ACTION_BUTTON_DP * res.displayMetrics.density).toInt()
    val iconPx = (SDK_ICON_DP * res.displayMetrics.density).toInt()
    val labelPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SHARE_LABEL_SP, res.displayMetrics)
    val lift = ACTION_LIFT_DP * res.displayMetrics.density

    for (name in LIFTED_SDK_VIEWS) {
        val id = resolveId(res, pkg, name)
        if (id == 0) continue
        val v = root.findViewById<View>(id) ?: continue
        // Every listed view gets the same negative translation, so the like animation, the buttons
        // and their counts move up together. The tolerance check skips views that already have
        // that offset.
        if (abs(v.translationY + lift) > 0.5f) v.translationY = -lift
    }
    // The button size goes through layout params only when it differs, because assigning
    // layoutParams requests a new layout. The icon size is set once per button instance, tracked
    // in a weak set that forgets collected views.
    for (name in listOf("djx_btn_draw_like", "djx_btn_draw_favor")) {
        val id = resolveId(res, pkg, name)
        if (id == 0) continue
        val v = root.findViewById<View>(id) ?: continue
        val lp = v.layoutParams
        if (lp != null && (lp.width != buttonPx || lp.height != buttonPx)) {
            lp.width = buttonPx
            lp.height = buttonPx
            v.layoutParams = lp
        }
        // 图标尺寸每个按钮只设一次
        if (styledLikeButtons.add(v)) {
            (v as? DJXLikeButton)?.setIconSizePx(iconPx)
        }
    }
    for (name in listOf("djx_tv_draw_favor", "djx_tv_draw_like_num")) {
        val id = resolveId(res, pkg, name)
        if (id == 0) continue
        val tv = root.findViewById<TextView>(id) ?: continue
        // Both sides are in pixels. textSize reports px, so the SP label size is converted before
        // the comparison.
        if (abs(tv.textSize - labelPx) > 0.5f) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelPx)
    }
}

/** 布局回调中调整 SDK 视图：隐藏进度条区、隐藏进入播放页文字区、替换进入栏背景 */
private fun applySdkViewOverrides(root: View) {
    val res = root.resources

    // Each id is resolved once it can be found and cached in file-level state. A name not yet
    // found stays 0 and is looked up again on the next layout pass.
    if (sdkSeekLayoutId == 0) {
        sdkSeekLayoutId = resolveId(res, root.context.packageName, "djx_draw_item_seek_layout")
    }
    if (sdkEnterBgId == 0) {
        sdkEnterBgId = resolveId(res, root.context.packageName, "djx_enter_bg")
    }
    if (sdkEnterLayoutId == 0) {
        sdkEnterLayoutId = resolveId(res, root.context.packageName, "djx_drama_enter_layout")
    }
    // Returns early only when none of the three names resolve.
    if (sdkSeekLayoutId == 0 && sdkEnterBgId == 0 && sdkEnterLayoutId == 0) return

    val stack = ArrayDeque<View>()
    stack.addLast(root)
    while (stack.isNotEmpty()) {
        val v = stack.removeLast()
        val id = v.id
        // Matched views are not descended into. The seek area becomes GONE and gives up its space,
        // while the enter text becomes INVISIBLE and keeps its space.
        when (id) {
            sdkSeekLayoutId -> {
                // 隐藏进度条区
                if (v.visibility != View.GONE) v.visibility = View.GONE
            }
            sdkEnterLayoutId -> {
                if (v.visibility != View.INVISIBLE) v.visibility = View.INVISIBLE
            }
            sdkEnterBgId -> {
                // The type check installs the scrim only once, instead of allocating a new
                // drawable on every layout pass.
                if (v.background !is FadeScrimDrawable) {
                    v.background = FadeScrimDrawable(0x66000000.toInt(), 0.15f)
                }
            }
            else -> {
                if (v is ViewGroup) for (i in 0 until v.childCount) stack.addLast(v.getChildAt(i))
            }
        }
    }
}

/** 按包名与名称查 id，查找失败时返回 0 */
internal fun resolveId(res: Resources, pkg: String, name: String): Int {
    // getIdentifier returns 0 for an unknown name, and any thrown error is also mapped to 0, so
    // callers only need to check for 0.
    return try { res.getIdentifier(name, "id", pkg) } catch (_: Throwable) { 0 }
}

/** 从 Context 向上找到 FragmentActivity（支持 ContextWrapper 链） */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var ctx: Context = this
    // Unwraps baseContext step by step. Reaching a context that is not a ContextWrapper, such as a
    // bare Context implementation, ends the search with null.
    while (ctx !is FragmentActivity) {
        ctx = (ctx as? ContextWrapper)?.baseContext ?: return null
    }
    return ctx
}
