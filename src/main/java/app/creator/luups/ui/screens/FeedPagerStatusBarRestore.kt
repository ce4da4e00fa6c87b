/*
 * Keeps the light-status-bar flag it was given and sets the controller back to it when the effect
 * is disposed. With a null controller, nothing happens.
 */
package app.creator.luups.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Restores the previous status bar appearance when the pager is disposed.
 */
class FeedPagerStatusBarRestore(
    private val controller: WindowInsetsControllerCompat?,
    private val wasLight: Boolean,
) : DisposableEffectResult {

    override fun dispose() {
        controller?.isAppearanceLightStatusBars = wasLight
    }
}
