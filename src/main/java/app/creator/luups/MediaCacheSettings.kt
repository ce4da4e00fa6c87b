/*
 * Reads the media-cache toggle and byte budget from preferences on every call, using defaults when
 * they are unset. buildImageLoader combines the toggle with the application's shared disk cache.
 */
package app.creator.luups

import android.content.Context
import android.content.SharedPreferences
import coil.ImageLoader
import coil.request.CachePolicy

/**
 * The media disk-cache settings stored in prefs, plus the Coil image loader built against
 * [LuupsApplication]'s shared disk cache.
 */
object MediaCacheSettings {
    const val ENABLED_KEY = "mediaCacheEnabled"
    const val MAX_BYTES_KEY = "mediaCacheMaxBytes"
    /**
     * 250 shl 20 is 250 × 1,048,576 = 262,144,000 bytes, which is 250 MiB.
     */
    const val DEFAULT_MAX_BYTES = 250 shl 20

    /**
     * Every setting reads the same private "luups" preferences file, so values must be written
     * under this name to be seen here.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences("luups", Context.MODE_PRIVATE)

    /**
     * Returns true when the key has never been written.
     */
    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean(ENABLED_KEY, true)

    /**
     * The cache byte budget, read from prefs on each call.
     */
    fun maxBytes(context: Context): Int =
        prefs(context).getInt(MAX_BYTES_KEY, DEFAULT_MAX_BYTES)

    /**
     * Builds a loader that reuses [LuupsApplication]'s disk cache, with its Coil disk-cache
     * policy set from the cache toggle at build time.
     */
    fun buildImageLoader(context: Context): ImageLoader {
        // The cast throws ClassCastException unless the application object is a LuupsApplication.
        val app = context.applicationContext as LuupsApplication
        return ImageLoader.Builder(app)
            .diskCache(app.mediaDiskCache)
            .diskCachePolicy(if (enabled(app)) CachePolicy.ENABLED else CachePolicy.DISABLED)
            .build()
    }
}
