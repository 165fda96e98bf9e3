/*
 * Queues Base64 reply audio for one reply round and plays it one clip at a time. Each submitted
 * clip is stamped with the current round and sent through an unbounded channel. A consumer
 * coroutine decodes the clip on the Default dispatcher, writes it to a cache file, then queues the
 * file and starts playback if nothing is playing. Player completion or error calls advance, which
 * deletes the finished file and plays the next one. interrupt bumps round, so clips stamped
 * earlier are dropped at either check in the consumer.
 */
package com.telravo.app.features.airole.feed

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.AudioPlayer
import com.telravo.app.core.media.AudioPlayerListener
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.util.currentTimeMillis
import kotlin.io.encoding.Base64
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI 伴聊回复的播报节目单。
 *
 * 一次回复可能带着好几段播报音频，来一条就播一条会让几段互相打架。
 * 所以这里把这一轮回复的播报片段按到达顺序排队，一条放完再放下一条。
 *
 * 用法：
 * - [submit] 喂音频：每句回复的播报音频（Base64）连同对应台词一起送进来；
 * - [interrupt] 打断：停掉当前播放、清空队列，之前轮次的音频全部作废；
 * - [release] 收场：伴聊结束时调用。
 */
class ReplyVoicePipeline(
    private val scope: CoroutineScope,
) {

    /** 当前是否正在播报。 */
    private val _speaking = MutableStateFlow(false)
    /**
     * True from the moment playNext takes a file until the queue drains or interrupt runs.
     */
    val speaking: StateFlow<Boolean> = _speaking.asStateFlow()

    /** 等播的音频文件路径，按到达顺序排队。 */
    private val queue = ArrayDeque<String>()

    /** 正在播的那段音频路径；没在播时为 null。 */
    private var playing: String? = null

    /** 当前轮次；每次打断加一，旧轮次的片段一律丢弃。 */
    private var round = 0

    /**
     * Both callbacks launch advance on scope instead of calling it directly, so queue and playing
     * are changed from scope's coroutines.
     */
    private val player = AudioPlayer().also { p ->
        p.setListener(object : AudioPlayerListener {
            override fun onCompleted() {
                scope.launch { advance() }
            }

            override fun onError(message: String) {
                if (AppConfig.App.debug) println("🟡 [ReplyVoice] 播报失败，跳过这一段: $message")
                scope.launch { advance() }
            }
        })
    }

    /** 喂一段音频（Base64）进通道。空串直接扔。 */
    fun submit(encoded: String, text: String) {
        if (encoded.isEmpty()) return
        // 无界通道里 trySend 只会在通道被关闭时失败，失败时丢弃这段音频。
        incoming.trySend(Clip(encoded, text, round)).onFailure {
            // Only reached once incoming is closed; the clip is lost.
            if (AppConfig.App.debug) println("🟡 [ReplyVoice] 播报通道已关闭，丢弃一段音频")
        }
    }

    /**
     * 打断：停掉当前这段、清空队列、删掉所有等播的文件，通道原地继续接新片段。
     */
    fun interrupt() {
        // Example: a clip submitted at round 0 reaches the consumer after interrupt made round 1,
        // and 0 != 1 drops it.
        round++ // 旧轮次的片段到达后会被丢弃
        val pending = queue.toList()
        queue.clear()
        val now = playing
        playing = null
        // A failing stop is swallowed, so the files below are still deleted.
        runCatching { player.stop() }
        pending.forEach { FileStorage.delete(it) }
        now?.let { FileStorage.delete(it) }
        _speaking.value = false
    }

    /** 伴聊结束时调用：打断当前播报并解除播放器回调。 */
    fun release() {
        interrupt()
        // Runs after interrupt, so the player is stopped before its callbacks are detached.
        runCatching { player.setListener(null) }
    }

    /** 待解码写盘的音频片段；只由 init 里的协程消费。 */
    private val incoming = Channel<Clip>(Channel.UNLIMITED)

    /**
     * round records the round at submit time, not at decode time.
     */
    private data class Clip(val encoded: String, val text: String, val round: Int)

    /**
     * Keeps names distinct when round and millisecond match.
     */
    private var fileSeq = 0

    init {
        // 解码写盘放到 Default 调度器上做，入队和起播回到本协程。
        scope.launch {
            for (clip in incoming) {
                if (clip.round != round) continue // 过期轮次的片段直接跳过
                val file = withContext(Dispatchers.Default) { writeClip(clip) } ?: continue
                // Re-checked because interrupt can run while writeClip is suspended.
                if (clip.round != round) { FileStorage.delete(file); continue } // 写盘期间被打断，删掉过期文件
                queue.addLast(file)
                // If a clip is playing, this file waits until advance reaches it.
                if (playing == null) playNext() // 空闲时立即起播
            }
        }
    }

    private fun playNext() {
        val file = queue.removeFirstOrNull()
        if (file == null) {
            // 队列播完，结束播报状态
            playing = null
            _speaking.value = false
            return
        }
        playing = file
        _speaking.value = true
        // 起播失败也得往下走：不然 playing 一直占着，队列后面的片段都播不了
        runCatching { player.play(file) }.onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [ReplyVoice] 起播失败: ${e.message}")
            // advance deletes the file that failed to start and moves on.
            scope.launch { advance() }
        }
    }

    private fun advance() {
        // Deletes the finished file, so each cache file is removed once it has been played,
        // skipped or interrupted.
        playing?.let { FileStorage.delete(it) }
        playing = null
        playNext()
    }

    /** 解码 Base64 并写入缓存文件，返回文件路径；解码或写入失败时返回 null，这一句被跳过。 */
    private fun writeClip(clip: Clip): String? {
        val bytes = runCatching { Base64.Default.decode(clip.encoded) }
            .getOrElse {
                if (AppConfig.App.debug) println("🟡 [ReplyVoice] 音频帧解码失败（这一句会被跳过）: ${clip.text.take(20)} ${it.message}")
                // A non-local return from writeClip, since getOrElse is inline.
                return null
            }
        if (bytes.isEmpty()) return null
        // For example, round 2 with fileSeq at 5 gives reply_2_5_<millis>.mp3; the post-increment
        // moves fileSeq to 6.
        val path = "${FileStorage.cacheDir}/ai_role_reply/reply_${clip.round}_${fileSeq++}_${currentTimeMillis()}.mp3"
        return try {
            FileStorage.writeBytes(path, bytes)
            path
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ReplyVoice] 音频写入失败: ${e.message}")
            null
        }
    }

    private companion object {
        const val TAG = "ReplyVoice"
    }
}
