package com.telravo.app.features.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.AppTheme

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

/**
 * The path must match where the packaged resource file actually lives. An empty qualifier set
 * makes this single file the only variant, used for every configuration.
 */
internal val AppLogo = DrawableResource(
    "drawable:ic_app_logo",
    setOf(
        ResourceItem(
            emptySet(),
            "composeResources/paopao.composeapp.generated.resources/drawable/ic_app_logo.png",
            -1,
            -1,
        ),
    ),
)

@Composable
internal fun QuickTextLink(text: String, onClick: () -> Unit) {
    val colors = AppTheme.LoginV2
    // Remembered so the same interaction source survives recomposition. With indication set to
    // null, the link shows no ripple or press highlight.
    val source = remember { MutableInteractionSource() }
    Text(
        text = text,
        modifier = Modifier
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = colors.quickLink,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
internal fun DotDivider() {
    Box(
        modifier = Modifier
            .size(3.dp)
            .clip(CircleShape)
            .background(AppTheme.PasswordLogin.Text.disabled),
    )
}

@Composable
internal fun SocialCircleButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.LoginV2
    // While enabled is false, the click handler is switched off, so taps are ignored for as long
    // as the spinner shows.
    Box(
        modifier = Modifier
            .size(35.dp)
            .clip(CircleShape)
            .background(colors.socialCircle)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button shows a spinner while the sign-in is in progress
        if (!enabled) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(24.dp),
                tint = colors.socialIcon,
            )
        }
    }
}
