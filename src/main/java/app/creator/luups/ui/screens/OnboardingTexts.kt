/*
 * Holds fixed onboarding texts as top-level composable lambdas, so the same instance can be passed
 * wherever content is expected. Labels take no receiver, while link texts need a RowScope
 * receiver.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.creator.luups.ui.components.LuupsColors

val emailLabel: @Composable () -> Unit = {
    Text("Email")
}

val codeLabel: @Composable () -> Unit = {
    Text("Code")
}

/**
 * The smaller bodySmall style is applied only to this link.
 */
val useDifferentEmailLink: @Composable RowScope.() -> Unit = {
    Text(
        "Use a different email",
        color = LuupsColors.accent,
        style = MaterialTheme.typography.bodySmall,
    )
}

val backLink: @Composable RowScope.() -> Unit = {
    Text("Back", color = LuupsColors.accent)
}

/**
 * Muted rather than accent color sets sign-out apart from the other links.
 */
val signOutLink: @Composable RowScope.() -> Unit = {
    Text("Sign out", color = LuupsColors.muted)
}

val yourNameLabel: @Composable () -> Unit = {
    Text("Your name")
}
