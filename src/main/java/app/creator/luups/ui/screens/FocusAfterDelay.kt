/*
 * Suspends for 250 ms and then requests focus; cancelling during the wait skips the request.
 */
package app.creator.luups.ui.screens

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun focusAfterDelay(focusRequester: FocusRequester) {
    delay(250)
    focusRequester.requestFocus()
}
