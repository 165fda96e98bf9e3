package com.telravo.app.features.bubblecircle

/** 气泡圈内部视图 */
private enum class BubbleCircleView {
    /**
     * Private to this file, so these views are switched only here.
     */
    FEED,
    PUBLISH,
    DETAIL,
    VIDEO_SWIPE,
    IMAGE_SWIPE
}
