/*
 * Renders a group profile's topics as a themed card list and draws nothing when there are no
 * topics. GroupProfileTopicsSection builds a padded, full-width column with a bold heading, then
 * stacks one TopicCard per topic in list order with 12dp gaps. TopicCard picks a pink or blue
 * palette from the topic's pinkStyle flag and shows its title and meta text inside a rounded,
 * bordered box.
 */
package com.telravo.app.features.group.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.AppTheme
import com.telravo.app.features.group.GroupProfileTopic

@Composable
fun GroupProfileTopicsSection(
  topics: List<GroupProfileTopic>,
  modifier: Modifier = Modifier
) {
  // Returning early emits nothing, so an empty list leaves no heading or background, and the
  // caller's modifier goes unused.
  if (topics.isEmpty()) return

  Column(
    modifier = modifier
      .fillMaxWidth()
      .background(AppTheme.GroupProfile.cardBg)
      .padding(24.dp)
  ) {
    Text(
      text = "本周话题",
      color = AppTheme.GroupProfile.Text.primary,
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(16.dp))

    Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start
    ) {
      // Duplicate topics are not filtered and render as separate cards.
      topics.forEach { topic ->
        TopicCard(topic)
      }
    }
  }
}

@Composable
private fun TopicCard(topic: GroupProfileTopic) {
  // These vals have no initializers, so Kotlin requires each one to be assigned exactly once on
  // every branch; a new palette branch must set all four.
  val bg: Color
  val stroke: Color
  val titleColor: Color
  val metaColor: Color

  if (topic.pinkStyle) {
    bg = AppTheme.GroupProfile.TopicPink.background
    stroke = AppTheme.GroupProfile.TopicPink.border
    titleColor = AppTheme.GroupProfile.TopicPink.title
    metaColor = AppTheme.GroupProfile.TopicPink.meta
  } else {
    bg = AppTheme.GroupProfile.TopicBlue.background
    stroke = AppTheme.GroupProfile.TopicBlue.border
    titleColor = AppTheme.GroupProfile.TopicBlue.title
    metaColor = AppTheme.GroupProfile.TopicBlue.meta
  }

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(16.dp))
      .background(bg)
      .border(1.dp, stroke, RoundedCornerShape(16.dp))
      .padding(16.dp)
  ) {
    Text(text = topic.title, color = titleColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    Text(text = topic.meta, color = metaColor, fontSize = 10.sp)
  }
}
