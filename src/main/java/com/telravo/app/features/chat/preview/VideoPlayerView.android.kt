/*
 * Plays a single video source inside Compose by building one Media3 ExoPlayer for each source
 * value and hosting it in a PlayerView inflated from a layout. A source change builds a new
 * player, and the DisposableEffect releases the previous one. The player's listener hands
 * first-frame, playing-state and error events to Compose, and a polling loop reports the position
 * once a second. The other parameters are pushed onto the live player through keyed effects. A
 * loop-wrap check hides the brief false pause that repeat mode produces at the seam.
 */
package com.telravo.app.features.chat.preview

import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.telravo.app.R
import com.telravo.app.core.media.OssMediaUrl
import com.telravo.app.core.media.VideoCache
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.delay

/**
 * Only a change of source rebuilds the player. Autoplay, speed, mute and seek are reapplied by
 * effects keyed on their values. Resize mode is reapplied in the view update. Callbacks and the
 * loop flag are read through updated state, so new lambdas take effect without rebuilding.
 */
@Composable
fun VideoPlayerView(
    source: String,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = true,
    showController: Boolean = false,
    playbackSpeed: Float = 1f,
    loop: Boolean = false,
    muted: Boolean = false,
    cornerRadiusDp: Float = 0f,
    onClick: (() -> Unit)? = null,
    fillBounds: Boolean = false,
    fallbackUi: Boolean = true,
    seekToMs: Long? = null,
    onFirstFrameRendered: (() -> Unit)? = null,
    onPositionChanged: ((Long) -> Unit)? = null,
    onPlayingChanged: ((Boolean) -> Unit)? = null
) {
    val context = LocalContext.current
    // Keyed on source like the player, so a new source starts without the old one's error.
    var playerError by remember(source) { mutableStateOf<String?>(null) }
    // The listener is registered once per player inside remember, so it reads these holders rather
    // than capturing the first lambdas passed in.
    val firstFrameCallback = rememberUpdatedState(onFirstFrameRendered)
    val positionCallback = rememberUpdatedState(onPositionChanged)
    val playingCallback = rememberUpdatedState(onPlayingChanged)
    val loopNow = rememberUpdatedState(loop)

    // 创建 ExoPlayer 实例
    // 远端 URL 经 VideoCache 的缓存数据源播放
    val exoPlayer = remember(source) {
        // Any exception while building the player is turned into an error message and a null
        // player, which the fallback branch below renders.
        try {
            AppLogger.i("VideoPlayer") { "创建 ExoPlayer source=$source" }
            val dataSourceFactory = VideoCache.videoHttpDataSourceFactory()
            // The same resolved URL feeds both the cached data source factory and the media item,
            // so both refer to one address.
            val playbackSource = OssMediaUrl.preferDirect(source)
            val cachedDataSourceFactory = VideoCache.cachedVideoDataSourceFactory(
                context,
                DefaultDataSource.Factory(context, dataSourceFactory),
                playbackSource
            )
            val mediaSourceFactory = DefaultMediaSourceFactory(context)
                .setDataSourceFactory(cachedDataSourceFactory)

            // Keeps at least 15 s and at most 30 s of media buffered.
            val loadControl = DefaultLoadControl.Builder()
                // 播放前最少缓冲 500ms，重新缓冲后恢复播放需 1000ms
                .setBufferDurationsMs(15_000, 30_000, 500, 1_000)
                .build()

            ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build().apply {
                    setMediaItem(MediaItem.fromUri(playbackSource))
                    prepare()
                    // These are the initial values; the LaunchedEffects below re-push
                    // playWhenReady and volume whenever those parameters change.
                    playWhenReady = autoPlay
                    volume = if (muted) 0f else 1f
                    repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF

                    // 添加事件监听器
                    addListener(object : Player.Listener {
                        // Only logs the state name. Codes outside the four known states are logged
                        // as UNKNOWN with the raw number.
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            val stateName = when (playbackState) {
                                Player.STATE_IDLE -> "IDLE"
                                Player.STATE_BUFFERING -> "BUFFERING"
                                Player.STATE_READY -> "READY"
                                Player.STATE_ENDED -> "ENDED"
                                else -> "UNKNOWN($playbackState)"
                            }
                            AppLogger.d("VideoPlayer") { "播放状态 → $stateName, source=$source" }
                        }

                        // 首帧渲染后回调
                        override fun onRenderedFirstFrame() {
                            firstFrameCallback.value?.invoke()
                        }

                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            // 只有开启循环且 playWhenReady 仍为 true 且恰位于回卷点时，
                            // 才忽略这次假暂停；其它情况照常回调。
                            if (!isPlaying && loopNow.value && this@apply.playWhenReady && isLoopWrapPoint(this@apply)) {
                                AppLogger.d("VideoPlayer") { "循环回卷瞬断，保持播放态 source=$source" }
                                return
                            }
                            playingCallback.value?.invoke(isPlaying)
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            val details = buildString {
                                append("errorCode=${error.errorCode}")
                                append(", message=${error.localizedMessage}")
                                error.cause?.let { cause ->
                                    append(", cause=${cause::class.java.simpleName}: ${cause.message}")
                                }
                                append(", source=$source")
                            }
                            AppLogger.w("VideoPlayer") { "ExoPlayer 播放错误: $details" }
                            // Because playerError is keyed on source, this switches the composable
                            // to the fallback UI until the source changes. The player itself is
                            // released only by the dispose block.
                            playerError = "播放失败(${error.errorCode}): ${error.localizedMessage ?: "未知错误"}"
                        }
                    })
                }
        } catch (e: Exception) {
            AppLogger.w("VideoPlayer") { "ExoPlayer 创建失败: ${e.message}, source=$source" }
            playerError = "播放器初始化失败: ${e.message}"
            null
        }
    }

    // 离开组合或播放器更换时释放播放器
    DisposableEffect(exoPlayer) {
        // Releases first, then tells the caller playback stopped and the position is back at 0, so
        // any UI driven by these callbacks resets along with the player.
        onDispose {
            exoPlayer?.release()
            playingCallback.value?.invoke(false)
            positionCallback.value?.invoke(0L)
        }
    }

    // 定期上报播放进度
    LaunchedEffect(exoPlayer) {
        val player = exoPlayer ?: return@LaunchedEffect
        // Polling is set up once per player. If no position callback exists when this effect
        // starts, no loop runs for that player.
        if (positionCallback.value == null) return@LaunchedEffect
        var lastReported = -1L
        delay(1_000L)
        while (true) {
            val pos = player.currentPosition
            // A paused video at 4200 ms is reported once and then skipped until it moves. Position
            // 0 is never reported from here, only by the dispose block.
            if (pos > 0L && pos != lastReported) {
                positionCallback.value?.invoke(pos)
                lastReported = pos
            }
            delay(1_000L)
        }
    }

    LaunchedEffect(exoPlayer, autoPlay) {
        exoPlayer?.playWhenReady = autoPlay
    }

    LaunchedEffect(exoPlayer, playbackSpeed) {
        exoPlayer?.setPlaybackSpeed(playbackSpeed)
    }

    LaunchedEffect(exoPlayer, muted) {
        exoPlayer?.volume = if (muted) 0f else 1f
    }

    // 定点跳转：seekToMs 变化即 seek 一次
    LaunchedEffect(exoPlayer, seekToMs) {
        if (seekToMs != null) {
            // Keyed on the value, so passing the same seekToMs again does not seek again. A
            // negative value such as -200 seeks to 0.
            exoPlayer?.seekTo(seekToMs.coerceAtLeast(0L))
        }
    }

    // 如果有错误或播放器为空，显示占位 UI
    if (exoPlayer == null || playerError != null) {
        // With fallbackUi off, the box still applies the caller's modifier, so it keeps its layout
        // size but draws nothing.
        Box(
            modifier = if (fallbackUi) modifier.background(Color.Black) else modifier,
            contentAlignment = Alignment.Center
        ) {
            if (fallbackUi) {
                if (playerError != null) {
                    Text(
                        text = playerError ?: "",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 14.sp
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = Color.White.copy(alpha = 0.6f)
                    )
                }
            }
        }
    } else {
        // The player and the resize mode are reapplied in update; showController, onClick and the
        // corner radius keep the values set in factory.
        AndroidView(
            factory = { ctx ->
                val playerView = LayoutInflater.from(ctx)
                    .inflate(R.layout.player_view_texture, null) as PlayerView
                playerView.player = exoPlayer
                playerView.useController = showController
                // ZOOM 模式裁切多余区域填满，FIT 模式保持原比例完整显示
                playerView.resizeMode = if (fillBounds) {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                }

                if (onClick != null) {
                    playerView.setOnClickListener { onClick() }
                }

                // 圆角：clipToOutline + ViewOutlineProvider
                playerView.clipToOutline = true
                playerView.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        // Computed each time the outline is requested. For example, 12 dp at
                        // density 2.75 gives a 33 px corner radius.
                        val radiusPx = cornerRadiusDp * ctx.resources.displayMetrics.density
                        outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
                    }
                }

                playerView
            },
            modifier = modifier,
            update = { view ->
                // A new source builds a new player and releases the old one; the view follows it.
                view.player = exoPlayer
                val targetResizeMode = if (fillBounds) {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                // 参数变化时更新缩放模式并刷新圆角 outline
                if (view.resizeMode != targetResizeMode) {
                    view.resizeMode = targetResizeMode
                    // Forces getOutline to run again so the rounded clip matches the view after
                    // the resize mode changes.
                    view.invalidateOutline()
                }
            }
        )
    }
}

/**
 * 判断当前位置是否处于循环回卷瞬间。
 *
 * 命中条件：
 *  - 非 STATE_ENDED（ENDED 态视为真实结束，不属于回卷瞬断）；
 *  - 持续时长已知且当前位置贴近起点或终点。
 * 不命中则视为真实暂停/缓冲导致的播放状态变化，需要正常上抛给 UI 更新按钮。
 */
private fun isLoopWrapPoint(player: ExoPlayer): Boolean {
    if (player.playbackState == Player.STATE_ENDED) return false
    val durationMs = player.duration
    // A duration that is unknown (Media3 reports it as negative) or zero never counts as a wrap
    // point.
    if (durationMs <= 0L) return false
    val position = player.currentPosition.coerceIn(0L, durationMs)
    // With a 10000 ms duration, a position at or below 350 ms or at or above 9650 ms matches. For
    // clips of 700 ms or less, the two windows cover the whole clip.
    return position <= LOOP_WRAP_EDGE_MS || position >= durationMs - LOOP_WRAP_EDGE_MS
}

/** 循环回卷判定的容错窗口。 */
private const val LOOP_WRAP_EDGE_MS = 350L
