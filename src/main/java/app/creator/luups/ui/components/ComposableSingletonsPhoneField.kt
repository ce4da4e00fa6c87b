/*
 * Holds two reusable composable lambdas: a row-scoped "Cancel" label in the accent color and a
 * muted "Search country" placeholder text.
 */
package app.creator.luups.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * INTERNAL: DO NOT USE. Used by composable functions.
 */
object ComposableSingletonsPhoneField {
  val `lambda-1`: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel", color = LuupsColors.accent) }

  val `lambda-2`: @Composable (() -> Unit) = { Text(text = "Search country", color = LuupsColors.muted) }
}
