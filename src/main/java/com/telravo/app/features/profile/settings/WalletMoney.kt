/*
 * Yuan helpers: unparsable balance strings count as zero and the difference is clamped at zero.
 * Formatting rounds to cents with Math.rint, so ties go to even (0.125 gives "0.12") and the minus
 * sign is kept.
 */
package com.telravo.app.features.profile.settings

/** 金额单位为元；总额减去平台币余额，最小为 0 */
fun regularBalanceYuan(walletAmount: String, platformBalance: String): Double {
  val total = walletAmount.toDoubleOrNull() ?: 0.0
  val platform = platformBalance.toDoubleOrNull() ?: 0.0
  return (total - platform).coerceAtLeast(0.0)
}

fun formatYuanAmount(yuan: Double): String {
  val cents = Math.rint(yuan * 100).toLong()
  val sign = if (cents < 0) "-" else ""
  val abs = kotlin.math.abs(cents)
  return "$sign${abs / 100}.${(abs % 100).toString().padStart(2, '0')}"
}
