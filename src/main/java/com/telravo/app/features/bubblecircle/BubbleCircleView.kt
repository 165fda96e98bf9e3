package com.telravo.app.features.bubblecircle

/** 气泡圈内部视图 */
internal enum class BubbleCircleView {
    /**
     * Shared with the publish flow, which switches back to FEED.
     */
    FEED,
    PUBLISH,
    DETAIL,
    VIDEO_SWIPE,
    IMAGE_SWIPE
}
