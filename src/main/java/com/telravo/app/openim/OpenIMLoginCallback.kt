/*
 * Result of an OpenIM call: the SDK's reply as a JSON string (or null), or an error code and text.
 */
package com.telravo.app.openim

interface OpenIMLoginCallback {
    fun onSuccess(data: String?)
    fun onError(code: Int, error: String)
}
