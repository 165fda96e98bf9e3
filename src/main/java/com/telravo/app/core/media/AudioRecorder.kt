/*
 * Records microphone audio into an AAC file in an MPEG-4 container using one MediaRecorder kept
 * across calls. start configures, prepares and starts the recorder, and only on success stores it
 * together with the output file and start time. stop or cancel ends that session and clears the
 * shared fields. A second start is refused until one of them runs.
 */
package com.telravo.app.core.media

import android.media.MediaRecorder
import android.os.SystemClock
import com.telravo.app.core.config.AppConfig
import java.io.File

/**
 * 平台音频录制器（Android）：MediaRecorder → AAC / MPEG-4。
 *
 * - 输出：单声道 44.1kHz 64kbps
 * - 调试日志仅在 AppConfig.App.debug 开启时输出
 */
class AudioRecorder {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * Monotonic elapsedRealtime millis captured at start; stop subtracts it to get the duration.
     */
    private var startElapsed: Long = 0L
    private var recording = false

    /** 开始录音。已在录则忽略返回 false；初始化失败返回 false */
    fun start(outputPath: String): Boolean {
        if (recording) {
            if (AppConfig.App.debug) println("🟡 [AudioRecorder] start 忽略：上一次录音未结束")
            return false
        }
        val file = File(outputPath)
        // Directory errors are ignored here; any failure they cause later is caught below and
        // makes start return false.
        runCatching { file.parentFile?.mkdirs() }
        outputFile = file

        val rec = createRecorder()

        return try {
            rec.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(64000)
                setOutputFile(outputPath)
            }
            rec.prepare()
            rec.start()
            // Fields are set only after start succeeds, so a failing configuration leaves no
            // half-open session behind.
            recorder = rec
            startElapsed = SystemClock.elapsedRealtime()
            recording = true
            if (AppConfig.App.debug) println("🟢 [AudioRecorder] start ok → $outputPath")
            true
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AudioRecorder] start 失败: ${e.message}")
            runCatching { rec.release() }
            recorder = null
            outputFile = null
            recording = false
            false
        }
    }

    /**
     * 停止并返回录制时长（秒）。
     *
     * stop() 失败（没录到有效音频）时吞掉异常并返回 0，调用方据返回的 duration 决定是否丢弃。
     * 无论成功与否都会释放 MediaRecorder。
     */
    fun stop(): Long {
        val rec = recorder ?: return 0
        // Integer division truncates: started at 10,500 ms and stopped at 13,499 ms gives 2
        // seconds.
        val durationSec = ((SystemClock.elapsedRealtime() - startElapsed) / 1000)
            .coerceAtLeast(0)
        val file = outputFile?.absolutePath
        // State is cleared before rec.stop, so even a throwing stop leaves the object ready for a
        // new start.
        recording = false
        recorder = null
        outputFile = null
        try {
            try {
                rec.stop()
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [AudioRecorder] stop 失败（没录到有效音频，文件作废）dur=${durationSec}s file=$file: ${e.message}")
                }
                // This return still runs the finally block, so the recorder is released on this
                // path too.
                return 0
            }
            if (AppConfig.App.debug) println("🟢 [AudioRecorder] stop ok dur=${durationSec}s file=$file")
            return durationSec
        } finally {
            runCatching { rec.release() }
        }
    }

    /** 取消录音并删除输出文件 */
    fun cancel() {
        val rec = recorder
        recording = false
        if (rec != null) {
            // A failing stop is ignored because the output file is deleted anyway.
            runCatching { rec.stop() }
            runCatching { rec.release() }
            recorder = null
        }
        outputFile?.let { f -> runCatching { if (f.exists()) f.delete() } }
        outputFile = null
        if (AppConfig.App.debug) println("🟢 [AudioRecorder] cancel")
    }

    val isRecording: Boolean get() = recording

    /** 当前振幅（0..1）。未录音/读取失败返回 0 */
    fun currentAmplitude(): Float {
        val rec = recorder ?: return 0f
        // maxAmplitude is divided by the 16-bit peak 32767, so 16384 gives about 0.5.
        return try {
            (rec.maxAmplitude / 32767f).coerceIn(0f, 1f)
        } catch (e: Exception) {
            0f
        }
    }

    @Suppress("DEPRECATION")
    private fun createRecorder(): MediaRecorder = MediaRecorder()
}
