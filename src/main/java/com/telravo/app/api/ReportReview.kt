/*
 * Reports a review by POSTing the reason in the body to a path built from the review id.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ToolsRequest

/** 举报评价。 */
suspend fun reportReview(reviewId: String, reason: String, showError: Boolean = true) {
  ToolsRequest.post(
    url = "/groupbuy/reviews/$reviewId/report",
    data = mapOf("reason" to reason),
    showError = showError,
  )
}
