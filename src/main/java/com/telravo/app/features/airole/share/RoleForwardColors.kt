/*
 * Holds the fixed colors for a search-and-select list: a white background, grey shades for the
 * search field and text, and one purple accent.
 */
package com.telravo.app.features.airole.share

import androidx.compose.ui.graphics.Color

internal object RoleForwardColors {
  val bg = Color.White
  val searchBg = Color(0xFFF5F5F5)
  val searchIcon = Color(0xFF999999)
  val searchPlaceholder = Color(0xFFBBBBBB)
  val searchText = Color(0xFF333333)
  val cursor = Color(0xFF999999)
  val cancelText = Color(0xFF333333)
  val sectionTitle = Color(0xFF999999)
  val itemName = Color(0xFF333333)
  val itemSubtitle = Color(0xFF999999)
  val selectedChipBg = Color(0xFFF1EDFF)
  val selectedChipAvatarBg = Color(0xFFE2DAFF)
  val accent = Color(0xFF7C5CFF)
  /**
   * The first stop of the gradient repeats accent, so a change to accent needs the same change
   * here.
   */
  val accentGradient = listOf(Color(0xFF7C5CFF), Color(0xFF9B84FF))
}
