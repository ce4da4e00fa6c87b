/*
 * Reads pendingTargets once and passes that list to performDownload with the destination, client,
 * context and state holders. The list is a snapshot taken when this function is called. The
 * pendingTargets holder is passed as well.
 */
package app.creator.luups.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient

internal suspend fun startPendingDownload(
    destination: SaveDestination,
    pendingTargets: MutableState<List<DownloadableFeedFile>>,
    downloading: MutableState<Boolean>,
    downloadProgress: MutableState<Double>,
    downloadStatus: MutableState<String>,
    context: Context,
    client: OkHttpClient,
    saveError: MutableState<String>,
) {
    val files = pendingTargets.value
    performDownload(
        downloading,
        downloadProgress,
        downloadStatus,
        context,
        client,
        saveError,
        pendingTargets,
        files,
        destination,
    )
}
