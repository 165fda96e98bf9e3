package com.telravo.app.features.profile.settings

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// 平台币卡片（浅蓝渐变）
private val PlatformCoinBlue = Color(0xFF4A8FEF)
private val PlatformCoinGradient = Brush.verticalGradient(listOf(Color(0xFF5B9CF6), Color(0xFF8DBEFA)))
// 余额卡片（绿色渐变）
private val BalanceGreen = Color(0xFF10B981)
private val BalanceGradient = Brush.verticalGradient(listOf(Color(0xFF34D399), Color(0xFF6EE7B7)))

private fun formatBalanceYuan(value: Double): String {
  val yuan = value.toLong()
  // Fraction to cents, half rounded up, then padded: 3.456 gives 3 and 46, "3.46"; 3.05 gives
  // "3.05".
  val jiao = ((value - yuan) * 100 + 0.5).toLong()
  return "$yuan.${jiao.toString().padStart(2, '0')}"
}
