/*
 * Builds the fixed UI pieces for a screen of delivered images as top-level composable lambdas: a
 * back-arrow icon, a loading spinner and an empty-list message. None of them reads parameters or
 * state, so each value is a single lambda instance reused on every recomposition.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.creator.luups.ui.components.LuupsColors

internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = LuupsColors.text
    )
}

/**
 * The LazyItemScope receiver lets this and emptyMediaItem be passed directly as item content in a
 * lazy list. The full-width centered Box with 32 dp top padding puts the spinner in the middle of
 * the row, away from the list's top.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 32.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(color = LuupsColors.accent)
    }
}

internal val emptyMediaItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = "No delivered images yet.",
        color = LuupsColors.muted,
        fontSize = 15.sp
    )
}
