/*
 * Keeps the project-removal confirmation texts as shared top-level composable lambdas, so they are
 * built once rather than on every use.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.creator.luups.ui.components.LuupsColors

/**
 * The theme's error color, instead of LuupsColors, marks removal as the destructive choice.
 */
val removeButtonText: @Composable RowScope.() -> Unit = {
                        Text("Remove", color = MaterialTheme.colorScheme.error)
                    }

val cancelButtonText: @Composable RowScope.() -> Unit = {
                            Text("Cancel", color = LuupsColors.accent)
                        }

val removeProjectPrompt: @Composable () -> Unit = {
                Text("Remove project?", color = LuupsColors.text)
            }
