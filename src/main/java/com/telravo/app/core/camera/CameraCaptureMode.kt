/*
 * Names the two capture modes, still photo and video.
 */
package com.telravo.app.core.camera

internal enum class CameraCaptureMode { PHOTO, VIDEO }
