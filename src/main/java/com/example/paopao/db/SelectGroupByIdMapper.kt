/*
 * Maps 44 positional values onto the Chat_group constructor after a size check. The slot types
 * match the all-groups mapper exactly: slots 0 and 30 are required strings, slot 39 is an optional
 * Long, and the remaining slots are optional strings.
 */
package com.example.paopao.db

import kotlin.jvm.functions.FunctionN

/** @suppress */
internal object SelectGroupByIdMapper : FunctionN<Chat_group> {
  /**
   * Stays in step with the require check and with the 44 casts below.
   */
  override val arity: Int
    get() = 44

  public override fun invoke(vararg args: Any?): Chat_group {
    // Rejects any other count with IllegalArgumentException, so an index out of range never occurs
    // during the casts.
    require(args.size == 44) { "Expected 44 arguments" }
    // A null in slot 0 or slot 30 fails its non-null cast. Slot 39 accepts only a Long or null,
    // not an Int.
    return Chat_group(
      args[0] as String,
      args[1] as String?,
      args[2] as String?,
      args[3] as String?,
      args[4] as String?,
      args[5] as String?,
      args[6] as String?,
      args[7] as String?,
      args[8] as String?,
      args[9] as String?,
      args[10] as String?,
      args[11] as String?,
      args[12] as String?,
      args[13] as String?,
      args[14] as String?,
      args[15] as String?,
      args[16] as String?,
      args[17] as String?,
      args[18] as String?,
      args[19] as String?,
      args[20] as String?,
      args[21] as String?,
      args[22] as String?,
      args[23] as String?,
      args[24] as String?,
      args[25] as String?,
      args[26] as String?,
      args[27] as String?,
      args[28] as String?,
      args[29] as String?,
      args[30] as String,
      args[31] as String?,
      args[32] as String?,
      args[33] as String?,
      args[34] as String?,
      args[35] as String?,
      args[36] as String?,
      args[37] as String?,
      args[38] as String?,
      args[39] as Long?,
      args[40] as String?,
      args[41] as String?,
      args[42] as String?,
      args[43] as String?,
    )
  }
}
