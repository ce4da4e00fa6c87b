/*
 * Wraps one suspending action in which the model drops its finished items, and only then are the
 * queued and media cache byte states refreshed.
 */
package app.creator.luups.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.creator.luups.AppModel

/** Clears the finished items in the model, then reloads the byte counts. */
private class ClearFinishedThenReload(
    private val model: AppModel,
    private val queuedBytes: MutableState<Long>,
    private val context: Context,
    private val mediaCacheBytes: MutableState<Long>,
) {
    suspend operator fun invoke() {
        // This call is awaited before reload, so the refresh never runs ahead of the clear.
        model.clearFinished()
        reload(model, queuedBytes, context, mediaCacheBytes)
    }
}
