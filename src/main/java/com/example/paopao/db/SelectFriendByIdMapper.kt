/*
 * Turns 23 values given by position into one Chat_friend after checking the count. String slots
 * are cast directly, and slots 13 to 20 are converted through Number so that any boxed numeric
 * type becomes a Long.
 */
package com.example.paopao.db

import kotlin.jvm.functions.FunctionN

/** @suppress */
internal object SelectFriendByIdMapper : FunctionN<Chat_friend> {
  override val arity: Int
    get() = 23

  public override fun invoke(vararg args: Any?): Chat_friend {
    require(args.size == 23) { "Expected 23 arguments" }
    // Number.toLong turns an Integer 5 in slot 13 into 5L. A null in slot 0, in slots 13 to 20 or
    // in slot 22 makes its cast fail.
    return Chat_friend(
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
      (args[13] as Number).toLong(),
      (args[14] as Number).toLong(),
      (args[15] as Number).toLong(),
      (args[16] as Number).toLong(),
      (args[17] as Number).toLong(),
      (args[18] as Number).toLong(),
      (args[19] as Number).toLong(),
      (args[20] as Number).toLong(),
      args[21] as String?,
      args[22] as String,
    )
  }
}
