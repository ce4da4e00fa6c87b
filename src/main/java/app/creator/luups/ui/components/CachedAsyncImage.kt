/*
 * Shows remote artwork through Coil and swaps in a shared placeholder while the image loads or
 * after it fails. The request keys its memory and disk caches on the URL minus its query string.
 * The placeholder shows a spinner only while loading. Passing false for showsPlaceholderBackground
 * suppresses the placeholder entirely and leaves the slot empty.
 */
package app.creator.luups.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

/**
 * Artwork image loaded with Coil. The memory and disk caches are keyed by
 * the URL without its query string.
 */
@Composable
fun CachedAsyncImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    showsPlaceholderBackground: Boolean = true,
) {
    // Key the caches by the URL without its query so they stay stable
    // when only the query changes.
    val cacheKey = url?.substringBefore('?')
    val context = LocalContext.current
    // Both caches get the same stripped key, so data "img.jpg?v=1" and "img.jpg?v=2" both map to
    // "img.jpg" and can reuse one stored entry.
    val request = ImageRequest.Builder(context)
        .data(url)
        .memoryCacheKey(cacheKey)
        .diskCacheKey(cacheKey)
        .build()
    // The loading and error slots are composed in place of the image and differ only in
    // showsProgress.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = contentDescription,
        contentScale = contentScale,
        modifier = modifier,
        loading = {
            Placeholder(showsBackground = showsPlaceholderBackground, showsProgress = true)
        },
        error = {
            Placeholder(showsBackground = showsPlaceholderBackground, showsProgress = false)
        },
    )
}

private val PlaceholderBackground = Color(0xFFF2F2F7)

@Composable
private fun Placeholder(showsBackground: Boolean, showsProgress: Boolean) {
    // With the background off nothing is drawn, not even the spinner, whatever showsProgress says.
    if (!showsBackground) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PlaceholderBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Only the loading slot passes true, so a failed load leaves the plain filled box.
        if (showsProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp,
                color = LuupsColors.muted,
            )
        }
    }
}
