/*
 * Reads the export's snapshot file as poster bytes; a failed read, a thrown error or an empty
 * array all become null.
 */
package com.telravo.app.features.profile.mine

import com.telravo.app.core.storage.FileStorage
import com.telravo.app.features.chat.widgets.picker.VideoExportResult

internal suspend fun readPosterBytes(result: VideoExportResult): ByteArray? = runCatching {
    FileStorage.readBytes(result.snapshotPath)?.takeIf { it.isNotEmpty() }
}.getOrNull()
