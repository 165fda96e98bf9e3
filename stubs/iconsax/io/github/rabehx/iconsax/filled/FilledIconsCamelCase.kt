// Stand-in for the Iconsax Filled icons (the camelCase spellings the app imports; each shares its
// PascalCase placeholder): placeholder vectors, written from the app's
// imports of io.github.rabehx.iconsax.filled.
package io.github.rabehx.iconsax.filled

import androidx.compose.ui.graphics.vector.ImageVector
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.placeholderIcon

val Iconsax.Filled.heart: ImageVector get() = placeholderIcon("Heart")
