/*
 * Three outcomes of a face submission: Ready with certifyId and certifyUrl, Failed with a message,
 * or Unavailable with no data.
 */
package com.telravo.app.core.faceverify

sealed interface FaceSubmitOutcome {
    data class Ready(
        val certifyId: String,
        val certifyUrl: String,
    ) : FaceSubmitOutcome

    data class Failed(val message: String) : FaceSubmitOutcome

    data object Unavailable : FaceSubmitOutcome
}
