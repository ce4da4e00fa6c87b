/*
 * Draws a full-screen splash with the tinted wordmark centred on the app background colour.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsLogo
import app.creator.luups.ui.components.WORDMARK_VIEWBOX_HEIGHT
import app.creator.luups.ui.components.WORDMARK_VIEWBOX_WIDTH

/** Loading splash. */
@Composable
fun SplashView() {
    // The box fills the screen and paints the background, so the centred wordmark sits on solid
    // colour.
    Box(
        modifier = Modifier.fillMaxSize().background(LuupsColors.background),
        contentAlignment = Alignment.Center,
    ) {
        // Height follows width at a 350 to 100 ratio, so 176 dp wide gives 176 × 100 / 350 ≈ 50.3
        // dp tall.
        Image(
            imageVector = LuupsLogo.wordmark,
            contentDescription = "Brightframe",
            modifier =
                Modifier.width(WordmarkWidth)
                    .height(WordmarkWidth * WORDMARK_VIEWBOX_HEIGHT / WORDMARK_VIEWBOX_WIDTH),
            colorFilter = ColorFilter.tint(LuupsColors.accent),
        )
    }
}

/**
 * Only the width is set here, and the image height is derived from it.
 */
private val WordmarkWidth = 176.dp
