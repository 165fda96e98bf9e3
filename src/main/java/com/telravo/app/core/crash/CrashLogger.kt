package com.telravo.app.core.crash

import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.util.currentTimeMillis
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Central crash logging utility. Persists every crash to a local file inside
 * the app's cache/crash_logs/ directory.
 *
 * Log rotation:
 * - Maximum file size: 2 MB
 * - Maximum files kept: 5
 */
object CrashLogger {

    private const val LOG_DIR = "crash_logs"
    private const val LOG_FILE_BASE = "crash"
    /**
     * Compared against the character count of the existing text, not its UTF-8 byte size, and only
     * before appending. A file can therefore exceed this by one entry.
     */
    private const val MAX_FILE_SIZE = 2 * 1024 * 1024L // 2 MB
    private const val MAX_FILES = 5

    /** Logs a crash/exception with its message and stack trace. */
    fun log(throwable: Throwable) {
        // simpleName is null for anonymous classes, hence the fallback.
        logInternal(throwable::class.simpleName ?: "Unknown", throwable.message, throwable)
    }

    /** Logs a labeled error with detail. */
    fun log(tag: String, throwable: Throwable) {
        logInternal("${throwable::class.simpleName} [$tag]", throwable.message, throwable)
    }

    /** Logs an informational crash-handler-level note (no throwable). */
    fun log(message: String) {
        logInternal("Message", message, null)
    }

    /**
     * Returns the path to the current log file on disk.
     */
    fun getLogFilePath(): String {
        // Reads the index file on every call, so the returned path changes after a rotation.
        val logDir = "${FileStorage.cacheDir}/$LOG_DIR"
        return "$logDir/${LOG_FILE_BASE}_${findCurrentIndex()}.log"
    }

    private fun logInternal(type: String, message: String?, throwable: Throwable?) {
        val timestamp = formatTimestamp(currentTimeMillis())
        val thread = getThreadLabel()

        val sb = StringBuilder()
        sb.appendLine("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        sb.appendLine("[$timestamp] [thread=$thread]")
        sb.appendLine("Type: $type")
        if (!message.isNullOrBlank()) {
            sb.appendLine("Message: $message")
        }
        if (throwable != null) {
            sb.appendLine("Stack:")
            sb.appendLine(throwable.stackTraceToString())
            var cause = throwable.cause
            while (cause != null) {
                sb.appendLine("Caused by: ${cause::class.simpleName}: ${cause.message}")
                sb.appendLine(cause.stackTraceToString())
                cause = cause.cause
            }
        }
        sb.appendLine()

        // Also print to stdout for platform logging subsystems
        println(sb.toString())

        // Persist to file
        try {
            writeToFile(sb.toString())
        } catch (_: Throwable) {
            // Logger failure must never propagate — avoid infinite crash loop.
        }
    }

    private fun getThreadLabel(): String {
        return "unknown"
    }

    private fun writeToFile(entry: String) {
        val logDir = "${FileStorage.cacheDir}/$LOG_DIR"
        val currentIndex = findCurrentIndex()
        val logFile = "$logDir/${LOG_FILE_BASE}_$currentIndex.log"

        // Ensure directory exists
        ensureDir(logDir)

        // A missing or unreadable file yields "", so a read failure restarts that file with only
        // this entry.
        val existing = readExisting(logFile)

        // Rotate if too large: start a fresh file at the next index (cycling through MAX_FILES)
        var targetFile = logFile
        // Every write rewrites the whole file. Rotation example: index 5 gives (5 % 5) + 1 = 1, so
        // indexes cycle 1..5 and the reused file is replaced by this entry alone.
        val journal = if (existing.length > MAX_FILE_SIZE) {
            val nextIndex = (currentIndex % MAX_FILES) + 1
            val nextLogFile = "$logDir/${LOG_FILE_BASE}_$nextIndex.log"
            // The index is saved before the write, so if the write fails the next entry still goes
            // to the new index.
            saveIndex(nextIndex)
            targetFile = nextLogFile
            entry
        } else {
            existing + entry
        }

        FileStorage.writeBytes(targetFile, journal.encodeToByteArray())
    }

    private fun readExisting(filePath: String): String {
        if (!FileStorage.exists(filePath)) return ""
        return try {
            FileStorage.readText(filePath)
        } catch (_: Exception) { "" }
    }

    private fun ensureDir(dirPath: String) {
        if (!FileStorage.exists(dirPath)) {
            // Writing a marker file inside the directory creates it
            try {
                FileStorage.writeBytes("$dirPath/.crash_marker", byteArrayOf())
            } catch (_: Exception) {}
        }
    }

    /**
     * A missing, unreadable or non-numeric index file falls back to 1.
     */
    private fun findCurrentIndex(): Int {
        val indexFile = "${FileStorage.cacheDir}/$LOG_DIR/.crash_index"
        return try {
            if (FileStorage.exists(indexFile)) {
                val text = FileStorage.readText(indexFile)
                text.trim().toIntOrNull() ?: 1
            } else 1
        } catch (_: Exception) { 1 }
    }

    private fun saveIndex(index: Int) {
        val indexFile = "${FileStorage.cacheDir}/$LOG_DIR/.crash_index"
        try {
            FileStorage.writeBytes(indexFile, index.toString().encodeToByteArray())
        } catch (_: Exception) {}
    }

    private fun formatTimestamp(millis: Long): String {
        // Format: yyyy-MM-dd HH:mm:ss.SSS
        val totalSeconds = millis / 1000
        // Fields come from epoch millis with no time-zone offset. Example: 90_061_001 ms gives
        // 90061 s, 1501 min and 25 h, which is 1 day, so the result is "1970-01-02 01:01:01.001".
        val s = (totalSeconds % 60).toString().padStart(2, '0')
        val totalMinutes = totalSeconds / 60
        val min = (totalMinutes % 60).toString().padStart(2, '0')
        val totalHours = totalMinutes / 60
        val h = (totalHours % 24).toString().padStart(2, '0')

        // Calendar date in UTC, the same zone as the fields above
        val date = Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC).date
        val year = date.year
        val month = date.monthNumber.toString().padStart(2, '0')
        val day = date.dayOfMonth.toString().padStart(2, '0')

        val ms = (millis % 1000).toString().padStart(3, '0')

        return "$year-$month-$day $h:$min:$s.$ms"
    }
}
