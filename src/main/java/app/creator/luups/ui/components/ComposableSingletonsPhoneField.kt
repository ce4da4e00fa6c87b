/*
 * Holds two reusable composable lambdas: a row-scoped "Cancel" label in the accent color and a
 * muted "Search country" placeholder text.
 */
package app.creator.luups.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed labels of the phone field's country picker, each built once.
 */
object ComposableSingletonsPhoneField {
  val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Cancel", color = LuupsColors.accent)
  }

  val searchCountryPlaceholder: @Composable (() -> Unit) = {
    Text(text = "Search country", color = LuupsColors.muted)
  }
}
