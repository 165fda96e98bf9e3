package com.telravo.app.features.profile.settings

/**
 * One state per image; only Done carries a url, only Failed an error.
 */
internal sealed interface UploadImageState {
  data class Pending(val localPath: String) : UploadImageState

  /** A class, not an object: each upload's entry is its own instance, found again by identity. */
  class Uploading : UploadImageState

  data class Done(val url: String) : UploadImageState

  data class Failed(val error: String) : UploadImageState
}
