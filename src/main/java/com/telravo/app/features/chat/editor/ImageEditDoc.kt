/*
 * Holds an image's edit state without changing it.
 */
package com.telravo.app.features.chat.editor

/**
 * Edit state of an image: a list of edit ops applied over the base image.
 * [bakedBaseJpeg], when non-null, replaces the original base image.
 */
class ImageEditDoc(
    val ops: List<EditOp> = emptyList(),
    val bakedBaseJpeg: ByteArray? = null,
) {
    /**
     * False only when no baked base exists and the op list is empty, as in EMPTY.
     */
    val hasEdits: Boolean get() = bakedBaseJpeg != null || ops.isNotEmpty()

    companion object {
        val EMPTY = ImageEditDoc()
    }
}
