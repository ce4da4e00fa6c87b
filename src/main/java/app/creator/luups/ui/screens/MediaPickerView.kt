/*
 * Launches the system photo picker for images, videos or both, turns each returned content URI
 * into a PickedMedia with a display name and a video flag, and shows picked items as a scrollable
 * thumbnail strip with remove buttons. rememberMediaPickerLauncher registers a single-item and a
 * multi-item launcher and returns a lambda that picks one by the limit. Both results pass through
 * deliver, which resolves them on the IO dispatcher via resolvePickedMedia and then calls onPicked
 * from the composition's coroutine scope. PickedMediaStrip only displays the list it is given and
 * reports removals, so the caller owns the selection.
 */
package app.creator.luups.ui.screens

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.creator.luups.PickedMedia
import app.creator.luups.models.ProjectInfo
import app.creator.luups.ui.components.IconWord
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsRadius
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Media picker primitives: launch the photo picker and show the picked items as a horizontal
 * thumbnail strip.
 */
@Composable
fun rememberMediaPickerLauncher(
    filter: ProjectInfo.AcceptFilter?,
    selectionLimit: Int,
    onPicked: (List<PickedMedia>) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Zero or negative limits become 1, so a limit of 0 still allows one pick through the
    // single-item launcher.
    val limit = selectionLimit.coerceAtLeast(1)

    // The filter name is matched case-insensitively. A null filter, or any other name such as
    // "documents", falls back to offering both images and videos.
    val mediaType = when (filter?.name?.lowercase()) {
        "images" -> ActivityResultContracts.PickVisualMedia.ImageOnly
        "videos" -> ActivityResultContracts.PickVisualMedia.VideoOnly
        else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
    }

    // The launcher's max must be ≥ 2 (smaller requests are routed to the single-item picker below).
    val multiLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = maxOf(2, limit)),
    ) { uris -> deliver(scope, uris, limit, context, onPicked) }

    // The single picker yields a nullable Uri. listOfNotNull turns a cancelled pick into an empty
    // list, which deliver ignores.
    val singleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> deliver(scope, listOfNotNull(uri), limit, context, onPicked) }

    // The lambda is keyed on the launchers, media type and limit, so a changed filter or limit
    // produces a new lambda instead of one that captured the old values.
    return remember(multiLauncher, singleLauncher, mediaType, limit) {
        {
            val request = PickVisualMediaRequest(mediaType)
            // A limit of 1 uses the single picker. A limit of 5 uses the multi picker capped at 5.
            if (limit > 1) multiLauncher.launch(request) else singleLauncher.launch(request)
        }
    }
}

/** Resolve off the main thread, cap to [limit], hand off to [onPicked] (a no-op for an empty set). */
private fun deliver(
    scope: CoroutineScope,
    uris: List<Uri>,
    limit: Int,
    context: Context,
    onPicked: (List<PickedMedia>) -> Unit,
) {
    // A cancelled pick returns an empty list, so onPicked is never called with nothing.
    if (uris.isEmpty()) return
    // rememberCoroutineScope is cancelled when this composable leaves composition. A resolution
    // still running at that point never reaches onPicked.
    scope.launch {
        val picked = withContext(Dispatchers.IO) {
            // take(limit) caps the list again even if the picker returned more items. Each URI is
            // queried with a blocking ContentResolver call, which is why this runs on IO.
            uris.take(limit).map { resolvePickedMedia(context.contentResolver, it) }
        }
        onPicked(picked)
    }
}

@Composable
fun PickedMediaStrip(
    media: List<PickedMedia>,
    onRemove: (PickedMedia) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The loader is built once per context rather than on every recomposition. VideoFrameDecoder
    // lets Coil render a frame for video URIs, not just images.
    val imageLoader = remember(context) {
        ImageLoader.Builder(context)
            .components { add(VideoFrameDecoder.Factory()) } // decode video thumbnails
            .build()
    }
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keys come from item.id, so removing one tile keeps the others' state. LazyRow requires
        // these keys to be unique within the list.
        items(media, key = { it.id.toString() }) { item ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(96.dp)) {
                    AsyncImage(
                        model = item.uri,
                        contentDescription = item.originalName,
                        imageLoader = imageLoader,
                        modifier = Modifier
                            .size(96.dp)
                            .clip(RoundedCornerShape(LuupsRadius.tile))
                            .background(LuupsColors.surface),
                        contentScale = ContentScale.Crop,
                    )
                    // Videos get a centred play glyph drawn over the thumbnail.
                    if (item.isVideo) {
                        Icon(
                            LuupsIcon.playFill,
                            contentDescription = null,
                            modifier = Modifier.align(Alignment.Center).size(20.dp),
                            tint = LuupsColors.surface,
                        )
                    }
                    // Declared after the image and icon, so it is drawn on top of them within the
                    // Box.
                    Box( // remove button, top-right
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .clip(RoundedCornerShape(LuupsRadius.tile))
                            .background(LuupsColors.surface)
                            .clickable { onRemove(item) }
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        IconWord(LuupsIcon.x, "Remove", "Remove", LuupsColors.text, iconSize = 12.dp)
                    }
                }
                // Long names are cut to one line with an ellipsis at the tile's 96dp width.
                Text(
                    text = item.originalName,
                    modifier = Modifier.width(96.dp).padding(top = 4.dp),
                    color = LuupsColors.muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Convert a picked content [uri] into a [PickedMedia], resolving its display name + MIME. The
 * name query is wrapped so a failing provider falls back to the URI's last path segment.
 */
private fun resolvePickedMedia(resolver: ContentResolver, uri: Uri): PickedMedia {
    val mime = resolver.getType(uri)
    var queriedName: String? = null
    // Any exception from the provider's query is swallowed here, leaving queriedName null so the
    // fallback below applies.
    runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex returns -1 when the column is absent. An empty cursor or a null
                // value also leaves the name null.
                queriedName = if (col >= 0 && cursor.moveToFirst() && !cursor.isNull(col)) cursor.getString(col) else null
            }
    }

    // A blank or missing name falls back to the URI's last path segment, then to "media". For
    // example, a URI ending in "/42" with MIME image/jpeg becomes "42", and the step below turns
    // it into "42.jpg".
    var displayName = queriedName?.takeIf { it.isNotBlank() } ?: (uri.lastPathSegment ?: "media")
    // Names without an extension get one derived from the MIME type.
    if ('.' !in displayName && mime != null) {
        MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { ext -> displayName = "$displayName.$ext" }
    }
    // The video flag depends only on the MIME prefix, so a null MIME type counts as not a video.
    return PickedMedia(uri = uri, originalName = displayName, isVideo = mime?.startsWith("video/") == true)
}
