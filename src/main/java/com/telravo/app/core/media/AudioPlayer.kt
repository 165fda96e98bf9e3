/*
 * Plays one audio source at a time through a MediaPlayer and reports start, progress, completion
 * and errors to a single listener. play() releases any earlier player, prepares the new one
 * asynchronously and starts it once it is prepared. A runnable on the main-looper handler then
 * reposts itself every 80 ms while playback runs. pause() and resume() stop and restart that
 * runnable. release() clears the player, source and pause flag together, so the next play() starts
 * fresh.
 */
package com.telravo.app.core.media

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger

class AudioPlayer {
    private var listener: AudioPlayerListener? = null

    private var mediaPlayer: MediaPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var currentSource: String = ""
    private var pausedManually: Boolean = false

    /**
     * Stops reposting once the player is gone or no longer playing, so a natural end or a pause
     * ends the polling loop. An exception from a released player is logged and also ends it.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            try {
                if (!player.isPlaying) return
                listener?.onProgress(
                    positionMs = player.currentPosition.toLong(),
                    durationMs = player.duration.toLong().coerceAtLeast(0),
                )
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
            } catch (err: Exception) {
                AppLogger.w("AudioPlayer", "progressTicker err: ${err.message}")
            }
        }
    }

    fun setListener(listener: AudioPlayerListener?) {
        this.listener = listener
    }

    fun play(source: String) {
        if (source.isEmpty()) {
            listener?.onError("Empty source")
            return
        }
        // The same source while it is still playing is a no-op. The same source that is paused,
        // preparing or idle restarts from scratch, as does any new source.
        if (currentSource != source) {
            release()
        } else if (mediaPlayer?.isPlaying == true) {
            return
        } else {
            release()
        }
        currentSource = source
        pausedManually = false

        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            player.setDataSource(OssMediaUrl.preferDirect(source))
            // Each listener compares its player with mediaPlayer by identity, so events from a
            // player already replaced by a later play() or released by stop() are ignored.
            player.setOnPreparedListener { mp ->
                if (mediaPlayer !== player) return@setOnPreparedListener
                mp.start()
                listener?.onStarted(durationMs = mp.duration.toLong().coerceAtLeast(0))
                mainHandler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS)
            }
            player.setOnCompletionListener {
                if (mediaPlayer !== player) return@setOnCompletionListener
                mainHandler.removeCallbacks(progressTicker)
                listener?.onCompleted()
                release()
            }
            // Returning true marks the error as handled, so MediaPlayer does not follow it with a
            // completion callback.
            player.setOnErrorListener { _, what, extra ->
                if (mediaPlayer !== player) return@setOnErrorListener true
                mainHandler.removeCallbacks(progressTicker)
                listener?.onError("MediaPlayer error what=$what extra=$extra")
                release()
                true
            }
            player.prepareAsync()
            mediaPlayer = player
        } catch (err: Exception) {
            AppLogger.w("AudioPlayer", "play 失败: ${err.message}")
            listener?.onError(err.message ?: "unknown error")
            release()
        }
    }

    fun pause() {
        val player = mediaPlayer ?: return
        try {
            if (player.isPlaying) {
                player.pause()
                pausedManually = true
                mainHandler.removeCallbacks(progressTicker)
            }
        } catch (err: Exception) {
            AppLogger.w("AudioPlayer", "pause 失败: ${err.message}")
        }
    }

    fun resume() {
        val player = mediaPlayer ?: return
        // Only a pause made through pause() is resumed. A player that is still preparing keeps
        // waiting for its prepared callback instead of being started early.
        if (!pausedManually) return
        try {
            player.start()
            pausedManually = false
            mainHandler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS)
        } catch (err: Exception) {
            AppLogger.w("AudioPlayer", "resume 失败: ${err.message}")
        }
    }

    fun stop() {
        release()
    }

    val isPlaying: Boolean
        get() = try {
            mediaPlayer?.isPlaying == true
        } catch (_: Exception) {
            false
        }

    fun currentPositionMs(): Long = try {
        (mediaPlayer?.currentPosition?.toLong() ?: 0L)
    } catch (_: Exception) {
        0L
    }

    fun durationMs(): Long = try {
        (mediaPlayer?.duration?.toLong()?.coerceAtLeast(0) ?: 0L)
    } catch (_: Exception) {
        0L
    }

    /**
     * Removes the ticker before touching the player, so no progress poll runs against a released
     * instance. Exceptions from reset or release are swallowed, so the fields are still cleared.
     */
    private fun release() {
        mainHandler.removeCallbacks(progressTicker)
        try {
            mediaPlayer?.reset()
            mediaPlayer?.release()
        } catch (_: Exception) {
            // ignore
        }
        mediaPlayer = null
        currentSource = ""
        pausedManually = false
    }

    private companion object {
        /**
         * 80 ms between progress reports, about 12 per second.
         */
        const val PROGRESS_INTERVAL_MS = 80L
    }
}
