/*
 * Files a store report as one POST whose body carries the reason list, free-text reason, image
 * list and contact.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ToolsRequest

/** 举报门店。 */
suspend fun reportStore(
  storeId: String,
  reasons: List<String>,
  reasonText: String,
  images: List<String>,
  contact: String,
  showError: Boolean = true,
) {
  ToolsRequest.post(
    url = "/groupbuy/stores/$storeId/report",
    data = mapOf(
      "reasons" to reasons,
      "reason_text" to reasonText,
      "images" to images,
      "contact" to contact,
    ),
    showError = showError,
  )
}
