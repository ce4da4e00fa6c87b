/*
 * Loads a picked image into the avatar state. The decode runs on the IO dispatcher, and the state
 * is written only after control returns to the caller's context.
 */
package app.creator.luups.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickAvatar(context: Context, uri: Uri, newAvatar: MutableState<Bitmap?>) {
    // Decode off the main thread; keep the previous avatar if decoding fails.
    val decoded = withContext(Dispatchers.IO) {
        decodeAvatarTask(context, uri)
    }
    decoded?.let { newAvatar.value = it }
}
