/*
 * Adapts Media3's Transformer.Listener to two plain callbacks, passing on only the export result
 * or the exception and dropping the composition.
 */
package com.telravo.app.core.media

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

internal class TransformerListener(
    private val onCompleted: (ExportResult) -> Unit,
    private val onError: (ExportException) -> Unit
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        onCompleted(exportResult)
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException
    ) {
        // The partial export result given alongside the error is not forwarded.
        onError(exportException)
    }
}
