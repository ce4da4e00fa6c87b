/*
 * Application class that builds the single AppModel at startup and supplies Coil's image loader,
 * with a lazily built disk cache sized by MediaCacheSettings. The static model lookup casts the
 * application context, so it works only when this class is the app's application.
 */
package app.creator.luups

import android.app.Application
import android.content.Context

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache

class LuupsApplication : Application(), ImageLoaderFactory, androidx.work.Configuration.Provider {
    /**
     * WorkManager's settings (the defaults). Being a provider lets WorkManager start on first use
     * where the manifest's start-up provider has not run, as under Robolectric.
     */
    override val workManagerConfiguration get() = androidx.work.Configuration.Builder().build()

    /**
     * Assigned in onCreate; reading it before then throws.
     */
    lateinit var model: AppModel
        private set

    val mediaDiskCache: DiskCache by lazy {
        DiskCache.Builder()
            .directory(cacheDir.resolve("luups_media_cache"))
            .maxSizeBytes(MediaCacheSettings.maxBytes(this).toLong())
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        model = AppModel(this)
    }

    override fun newImageLoader(): ImageLoader = MediaCacheSettings.buildImageLoader(this)

    companion object {
        fun model(context: Context): AppModel {
            return (context.applicationContext as LuupsApplication).model
        }
    }
}
