/*
 * Reports a post's author: it closes the menu, checks the author's user id, then opens the inform
 * screen with that user as target.
 */
package com.telravo.app.features.profile


import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget

internal class ReportPostAction(
    private val post: CirclePostItem,
    private val navigator: Navigator,
    private val onDismissMenu: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // This runs first, so the menu closes even when the check fails.
        onDismissMenu()
        val toId = post.userId.toLongOrNull()
        // For example, "abc" or "0" shows a toast and stops.
        if (toId == null || toId <= 0L) {
            AppToast.show("举报失败：用户ID无效")
            return
        }
        navigator.push(InformScreen(ReportTarget.User(toId)))
    }
}
