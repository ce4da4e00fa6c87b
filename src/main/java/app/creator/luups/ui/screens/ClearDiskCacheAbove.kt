/*
 * Caps Coil's disk cache by size, clearing all of it once it passes a limit.
 */
package app.creator.luups.ui.screens

import android.content.Context
import coil.Coil

/** Empties Coil's disk cache only once it has passed [bytes]. A no-op below that. */
internal class ClearDiskCacheAbove(
    private val context: Context,
    private val bytes: Int,
) {
    suspend operator fun invoke() {
        val diskCache = Coil.imageLoader(context).diskCache ?: return
        // The comparison is strict: with a limit of 100, a cache of exactly 100 bytes is kept.
        if (diskCache.size > bytes) diskCache.clear()
    }
}
