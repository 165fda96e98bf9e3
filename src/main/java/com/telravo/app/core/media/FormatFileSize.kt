/*
 * Formats a byte count in steps of 1024, truncating rather than rounding; negative input ends up
 * in the byte branch.
 */
package com.telravo.app.core.media

/** 字节数转可读大小：如 512 B、1.5 KB、12.3 MB、1.02 GB */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    // 1599 bytes is 1.56 KB; times 10 gives 15.6, which truncates to 15, so the result is 1.5 KB.
    if (kb < 1024) return "${(kb * 10).toLong() / 10.0} KB"
    val mb = kb / 1024.0
    if (mb < 1024) return "${(mb * 10).toLong() / 10.0} MB"
    return "${(mb / 1024.0 * 100).toLong() / 100.0} GB"
}
