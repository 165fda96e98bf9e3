/*
 * Tap handler for posts that failed review; shows a toast instead of opening.
 */
package com.telravo.app.features.profile.mycircleposts

import com.telravo.app.core.ui.AppToast

private object UnreviewedPostToast : () -> Unit {
    override fun invoke() {
        AppToast.show("该动态未通过审核，无法打开")
    }
}
