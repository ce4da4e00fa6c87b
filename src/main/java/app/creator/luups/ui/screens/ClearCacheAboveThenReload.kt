/*
 * Pairs the size-capped cache clear with a refresh of the queued and media cache byte states held
 * in Compose state.
 */
package app.creator.luups.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.creator.luups.AppModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [ClearDiskCacheAbove] on the IO dispatcher, then reloads the byte counts. */
private class ClearCacheAboveThenReload(
    private val context: Context,
    private val bytes: Int,
    private val model: AppModel,
    private val queuedBytes: MutableState<Long>,
    private val mediaCacheBytes: MutableState<Long>,
) {
    suspend operator fun invoke() {
        // The limit passes straight through; when the cache is at or under it nothing is cleared,
        // yet reload still runs.
        withContext(Dispatchers.IO) { ClearDiskCacheAbove(context, bytes)() }
        reload(model, queuedBytes, context, mediaCacheBytes)
    }
}
