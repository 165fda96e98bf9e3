// Stand-in for the Iconsax Linear icons (the camelCase spellings the app imports; each shares its
// PascalCase placeholder): placeholder vectors, written from the app's
// imports of io.github.rabehx.iconsax.linear.
package io.github.rabehx.iconsax.linear

import androidx.compose.ui.graphics.vector.ImageVector
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.placeholderIcon

val Iconsax.Linear.warning2: ImageVector get() = placeholderIcon("Warning2")
