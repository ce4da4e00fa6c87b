/*
 * Reacts to the cache setting being switched: a false flag empties Coil's disk cache off the main
 * thread, while true only refreshes the byte states.
 */
package app.creator.luups.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.creator.luups.AppModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turning the cache off drops what it held; turning it on keeps what is there. */
private class ClearCacheWhenDisabled(
    private val enabled: Boolean,
    private val context: Context,
    private val model: AppModel,
    private val queuedBytes: MutableState<Long>,
    private val mediaCacheBytes: MutableState<Long>,
) {
    suspend operator fun invoke() {
        if (!enabled) withContext(Dispatchers.IO) { ClearDiskCache(context)() }
        // This runs on either branch, and only after withContext has returned.
        reload(model, queuedBytes, context, mediaCacheBytes)
    }
}
