/*
 * A suspending action that clears the disk cache of the image loader Coil returns for the context.
 */
package app.creator.luups.ui.screens

import android.content.Context
import coil.Coil

/** Empties Coil's disk image cache, if the image loader has one. */
internal class ClearDiskCache(private val context: Context) {
    suspend operator fun invoke() {
        Coil.imageLoader(context).diskCache?.clear()
    }
}
