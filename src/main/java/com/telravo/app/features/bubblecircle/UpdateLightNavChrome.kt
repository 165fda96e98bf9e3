/*
 * Clears the home screen's light navigation chrome when off the feed view. On the feed, the flag
 * is left as it is.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import com.telravo.app.features.home.HomeScreen

private fun updateLightNavChrome(currentView: MutableState<BubbleCircleView>) {
    if (currentView.value != BubbleCircleView.FEED) {
        HomeScreen.lightNavChrome.value = false
    }
}
