/*
 * Resets the image disk cache and then refreshes the byte states; unlike the other clears here, it
 * runs every time, with no size limit or flag, through a private class seen only in this file.
 */
package app.creator.luups.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.creator.luups.AppModel
import coil.Coil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the clear on the IO dispatcher, then reloads the byte counts. */
private class ClearDiskCacheThenReload(
    private val context: Context,
    private val model: AppModel,
    private val queuedBytes: MutableState<Long>,
    private val mediaCacheBytes: MutableState<Long>,
) {
    suspend operator fun invoke() {
        // Clearing on IO keeps disk work off the caller's thread, and reload waits until it
        // finishes.
        withContext(Dispatchers.IO) { ClearDiskCacheForReset(context)() }
        reload(model, queuedBytes, context, mediaCacheBytes)
    }
}

/** Empties Coil's disk image cache, if the image loader has one. */
private class ClearDiskCacheForReset(private val context: Context) {
    suspend operator fun invoke() {
        Coil.imageLoader(context).diskCache?.clear()
    }
}
