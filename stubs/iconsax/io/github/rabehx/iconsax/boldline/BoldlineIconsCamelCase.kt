// Stand-in for the Iconsax Boldline icons (the camelCase spellings the app imports; each shares its
// PascalCase placeholder): placeholder vectors, written from the app's
// imports of io.github.rabehx.iconsax.boldline.
package io.github.rabehx.iconsax.boldline

import androidx.compose.ui.graphics.vector.ImageVector
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.placeholderIcon

val Iconsax.Boldline.add: ImageVector get() = placeholderIcon("Add")
