/*
 * Reports an outcome as either the target's name on success or an error message.
 */
package com.telravo.app.features.forward

sealed class ForwardResult {
    data class Success(val targetName: String) : ForwardResult()
    data class Error(val message: String) : ForwardResult()
}
