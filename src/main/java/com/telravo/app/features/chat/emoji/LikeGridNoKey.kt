package com.telravo.app.features.chat.emoji

// Default content type: no type for any item.
private object LikeGridNoKey : (Any?) -> Any? {
  /**
   * Holds no state, so one shared instance serves every item in the grid.
   */
  override fun invoke(item: Any?): Any? = null
}
