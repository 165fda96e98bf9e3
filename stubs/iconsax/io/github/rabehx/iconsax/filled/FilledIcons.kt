// Stand-in for the Iconsax Filled icons: placeholder vectors, written from the app's
// imports of io.github.rabehx.iconsax.filled.
package io.github.rabehx.iconsax.filled

import androidx.compose.ui.graphics.vector.ImageVector
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.placeholderIcon

/**
 * Each getter here returns a placeholder shape from placeholderIcon, not the Iconsax artwork.
 */
val Iconsax.Filled.Gift: ImageVector get() = placeholderIcon("Gift")
val Iconsax.Filled.Message: ImageVector get() = placeholderIcon("Message")
val Iconsax.Filled.Notification: ImageVector get() = placeholderIcon("Notification")
val Iconsax.Filled.SecuritySafe: ImageVector get() = placeholderIcon("SecuritySafe")
val Iconsax.Filled.Star: ImageVector get() = placeholderIcon("Star")
val Iconsax.Filled.Star1: ImageVector get() = placeholderIcon("Star1")
val Iconsax.Filled.UserAdd: ImageVector get() = placeholderIcon("UserAdd")
