/*
 * Moves focus to the requester's node, which must already be attached.
 */
package com.telravo.app.features.forward

import androidx.compose.ui.focus.FocusRequester

/** 进入页面时请求焦点 */
internal fun requestInitialFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
