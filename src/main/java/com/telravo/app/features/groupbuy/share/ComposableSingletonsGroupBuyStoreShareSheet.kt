/*
 * Provides four fixed, parameterless slot contents for the store share sheet, all drawn in white.
 * Two are 21dp outline icons with no content description. The other two are single-character text
 * labels that take the place of icons.
 */
package com.telravo.app.features.groupbuy.share

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.People
import io.github.rabehx.iconsax.outline.User

/**
 * At 21dp, this is slightly smaller than the 22dp icons in the share sheet.
 */
internal val userIconLambda: @Composable () -> Unit = {
  Icon(
    imageVector = Iconsax.Outline.User,
    contentDescription = null,
    modifier = Modifier.size(21.dp),
    tint = Color.White,
  )
}

/**
 * This icon uses the same size and white tint as userIconLambda, so the two read as one set.
 */
internal val peopleIconLambda: @Composable () -> Unit = {
  Icon(
    imageVector = Iconsax.Outline.People,
    contentDescription = null,
    modifier = Modifier.size(21.dp),
    tint = Color.White,
  )
}

/**
 * This label is a single glyph in text rather than a vector icon. Its 17sp semibold weight sets it
 * near the size of the 21dp icons beside it.
 */
internal val wechatTextLambda: @Composable () -> Unit = {
  Text(
    text = "微",
    color = Color.White,
    fontSize = 17.sp,
    fontWeight = FontWeight.SemiBold,
  )
}

/**
 * This label is 18sp bold, one step heavier and larger than the 17sp semibold label, and it is
 * also drawn in white.
 */
internal val qTextLambda: @Composable () -> Unit = {
  Text(
    text = "Q",
    color = Color.White,
    fontSize = 18.sp,
    fontWeight = FontWeight.Bold,
  )
}
