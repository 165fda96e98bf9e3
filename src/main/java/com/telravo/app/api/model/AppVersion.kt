/*
 * Serializable update record that decides whether its version is newer than an installed one by
 * comparing dot-separated numeric parts in order.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val id: Long = 0,
    val platform: String = "",
    val version: String = "",
    @SerialName("release_time") val releaseTime: String = "",
    @SerialName("download_url") val downloadUrl: String = "",
    val md5: String = "",
    val description: String = "",
    @SerialName("force_update") val forceUpdate: Boolean = false
) {
    fun isNewerThan(currentVersion: String): Boolean {
        if (currentVersion.isBlank() || version.isBlank()) return false
        val newParts = version.split(".")
        val curParts = currentVersion.split(".")
        // Differing part counts, e.g. 1.2 against 1.2.0, fall back to plain inequality, so any
        // different string counts as newer.
        if (newParts.size != curParts.size) return version != currentVersion
        for (i in newParts.indices) {
            // A non-numeric part also falls back to inequality.
            val n = newParts[i].toIntOrNull() ?: return version != currentVersion
            val c = curParts[i].toIntOrNull() ?: return version != currentVersion
            if (n > c) return true
            if (n < c) return false
        }
        // Equal parts in every position mean not newer.
        return false
    }
}
