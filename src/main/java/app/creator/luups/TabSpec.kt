/*
 * Pairs a tab title with a composable that draws its icon, for the main screen's tab bar.
 */
package app.creator.luups

import androidx.compose.runtime.Composable

internal data class TabSpec(
    val title: String,
    val icon: @Composable () -> Unit,
)
