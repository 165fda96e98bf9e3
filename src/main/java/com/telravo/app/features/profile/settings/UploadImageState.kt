package com.telravo.app.features.profile.settings

/**
 * One state per image; only Done carries a url, only Failed an error.
 */
internal sealed interface UploadImageState {
  data class Pending(val localPath: String) : UploadImageState

  data object Uploading : UploadImageState

  data class Done(val url: String) : UploadImageState

  data class Failed(val error: String) : UploadImageState
}
