/*
 * Reads the installed version name, falling back to "dev" when the lookup throws or returns null
 * or blank text.
 */
package app.creator.luups

import android.app.Application

internal fun appVersionName(application: Application): String {
    val packageVersion = runCatching {
        application.packageManager.getPackageInfo(application.packageName, 0).versionName
    }.getOrNull()?.trim()

    return packageVersion?.takeIf { it.isNotEmpty() } ?: "dev"
}
