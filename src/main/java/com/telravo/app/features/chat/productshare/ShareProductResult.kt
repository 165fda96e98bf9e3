/*
 * Outcome of one share attempt: the recipient's name, or an error message.
 */
package com.telravo.app.features.chat.productshare

sealed class ShareProductResult {
    data class Success(val targetName: String) : ShareProductResult()
    data class Error(val message: String) : ShareProductResult()
}
