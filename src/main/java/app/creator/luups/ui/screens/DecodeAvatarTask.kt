/*
 * Wraps decodeAvatar so callers get its bitmap, or null, unchanged.
 */
package app.creator.luups.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

suspend fun decodeAvatarTask(context: Context, uri: Uri): Bitmap? {
    return decodeAvatar(context, uri)
}
