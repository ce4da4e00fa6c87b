/*
 * Fetches the images and videos delivered into one feed share, picked by slug, and shows them
 * under a header as a sorted list or a two-column grid. The fetched page, the loading, refreshing
 * and error flags, and the layout and sort choices are held in remembered state. One suspend
 * loader runs on first composition and again on pull-to-refresh. Until a page arrives, the header
 * falls back to the model's cached feed entry and then to the slug. Private extensions on
 * FeedMedia supply the preview URL, the display name, the kind test and the detail line that both
 * the row and the card render.
 */
package app.creator.luups.ui.screens

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.creator.luups.AppModel
import app.creator.luups.models.APIError
import app.creator.luups.models.FeedMedia
import app.creator.luups.models.MyFeedMediaResponse
import app.creator.luups.ui.components.CachedAsyncImage
import app.creator.luups.ui.components.InlineLoader
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsIconButton
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSpacing
import app.creator.luups.ui.components.MediaLayout
import app.creator.luups.ui.components.MediaLayoutToggle
import app.creator.luups.ui.components.MediaSort
import app.creator.luups.ui.components.MediaSortMenu
import kotlinx.coroutines.launch

/**
 * Member view of the images/videos delivered into a feed share, with
 * sort and list/grid controls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyFeedMediaView(
    model: AppModel,
    nav: NavHostController,
    slug: String,
) {
    // onRefresh is a plain callback, so the suspend loader is launched in this composition-bound
    // scope.
    val scope = rememberCoroutineScope()

    // Cached feed entry; used for the header until the media call returns.
    val entry = model.myFeeds.firstOrNull { it.slug == slug }

    // Null means no fetch has succeeded yet. The header fallbacks, the first-load spinner and the
    // empty state all test this.
    var page by remember { mutableStateOf<MyFeedMediaResponse?>(null) }
    // Set only while a fetch with a bearer is in flight. load reads it to turn overlapping calls
    // into no-ops.
    var loading by remember { mutableStateOf(false) }
    // Pull-to-refresh indicator state, separate from the initial load.
    var refreshing by remember { mutableStateOf(false) }
    // When this is non-null, the when block below shows the message in place of any media, even if
    // an earlier page is still held.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Held with remember rather than rememberSaveable, so both return to List and NameAsc whenever
    // this state is recreated.
    val layout = remember { mutableStateOf(MediaLayout.List) }
    val sort = remember { mutableStateOf(MediaSort.NameAsc) }

    // Rebuilt only when model or slug changes. It reads and writes state through the delegated
    // vars, so it always sees current values. A missing bearer sets the error without touching
    // page or loading.
    val load: suspend () -> Unit = remember(model, slug) {
        suspend {
            // A call made while another is running returns at once. For example, a pull during the
            // first load ends without fetching.
            if (!loading) {
                val bearer = model.feedAccess.bearer()
                if (bearer == null) {
                    errorMessage = "Sign in again to see your delivered images."
                } else {
                    loading = true
                    errorMessage = null
                    try {
                        // On failure page is left as it was, so earlier results stay available
                        // underneath the error.
                        page = model.api.myFeedMedia(slug, bearer)
                    } catch (err: APIError) {
                        // APIError is caught first so its userMessage is shown. Any other
                        // exception shows its message, or its toString when the message is null.
                        errorMessage = err.userMessage
                    } catch (err: Exception) {
                        errorMessage = err.message ?: err.toString()
                    } finally {
                        // Runs on every exit path, so a failed fetch never leaves the spinner or
                        // the overlap guard stuck on.
                        loading = false
                    }
                }
            }
        }
    }

    // Load once when nothing has been fetched yet.
    LaunchedEffect(slug) {
        // Only fetches while nothing is held, so a restart of this effect does not refetch a page
        // that is already present.
        if (page == null) {
            load()
        }
    }

    // Recomputed when the page or the sort choice changes. Names compare case-insensitively, and
    // only the name result is flipped for descending order.
    val media = remember(page, sort.value) {
        val raw = page?.media ?: emptyList()
        raw.sortedWith { a, b ->
            val result = a.sortNameKey.compareTo(b.sortNameKey, ignoreCase = true)
            // Ties on the name are broken by fileId ascending in both directions. For example, two
            // files both named "x" keep the same relative order under either sort.
            if (result == 0) a.fileId.compareTo(b.fileId)
            else if (sort.value.ascending) result else -result
        }
    }

    Scaffold(
        containerColor = LuupsColors.background,
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    val title = page?.project?.title ?: entry?.title ?: slug
                    Text(
                        title,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    LuupsIconButton(LuupsIcon.back, "Back", null) { nav.popBackStack() }
                },
                actions = {
                    if (media.isNotEmpty()) {
                        // Sort and layout controls appear only once there is at least one item to
                        // arrange.
                        MediaSortMenu(sort.value, { sort.value = it })
                        MediaLayoutToggle(layout.value, { layout.value = it })
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = LuupsColors.background,
                    titleContentColor = LuupsColors.text,
                ),
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The indicator is raised around the loader. If a load is already running,
                    // load returns at once and the indicator drops straight away.
                    refreshing = true
                    load()
                    refreshing = false
                }
            },
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = LuupsSpacing.screen,
                    top = 12.dp,
                    end = LuupsSpacing.screen,
                    bottom = 28.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header is always the first item, so it stays visible during loading, on
                // error and when the share is empty.
                item {
                    MediaHeader(
                        logo = page?.customer?.logo ?: entry?.customer?.logo,
                        title = page?.project?.title ?: entry?.title ?: slug,
                        customer = page?.customer?.name ?: entry?.customer?.name,
                        count = page?.media?.size ?: entry?.deliveries ?: 0,
                    )
                }

                when {
                    // Branch order matters. The spinner shows only on the very first load. During
                    // a refresh with a page already held, the existing media stays on screen.
                    loading && page == null -> item { InlineLoader() }
                    errorMessage != null -> item {
                        // errorMessage is a delegated var and cannot be smart-cast, which is why
                        // the elvis operator is there.
                        Text(errorMessage ?: "", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                    // Reached only after a successful fetch that returned no media.
                    page != null && media.isEmpty() -> item {
                        EmptyState(
                            title = "No images yet",
                            detail = "Delivered files appear here after the studio publishes them into this share.",
                            modifier = Modifier.padding(vertical = 20.dp),
                        )
                    }
                    // Keyed by fileId so rows keep their identity when the sort changes.
                    // LazyColumn rejects duplicate keys, so fileIds must be unique within a page.
                    layout.value == MediaLayout.List -> items(media, key = { it.fileId }) { item ->
                        MyFeedMediaRow(item)
                    }
                    else -> items(media.chunked(2)) { pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // chunked(2) splits the sorted list into rows, so 5 items give rows of
                            // 2, 2 and 1, and an odd count leaves a single card in the last row.
                            // Each card takes an equal share; a full-width first card would leave
                            // no room for the second.
                            pair.forEach { item -> Box(Modifier.weight(1f)) { MyFeedMediaCard(item) } }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Header card. The logo tile is drawn only when a logo URL exists, and the customer line only when
 * a name exists.
 */
@Composable
private fun MediaHeader(
    logo: String?,
    title: String,
    customer: String?,
    count: Int,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LuupsRadius.card))
            .background(LuupsColors.surface)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        logo?.let { url ->
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .clip(RoundedCornerShape(LuupsRadius.tile))
                    .background(LuupsColors.surface)
                    .padding(4.dp),
            ) {
                CachedAsyncImage(url, null, Modifier.fillMaxSize(), ContentScale.Fit)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = LuupsColors.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
            customer?.let {
                Text(it, fontSize = 12.sp, color = LuupsColors.muted, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Singular only for exactly one: 1 gives "1 delivered file", while 0 and 3 give "0
            // delivered files" and "3 delivered files".
            val label = if (count == 1) "1 delivered file" else "$count delivered files"
            Text(label, fontSize = 12.sp, color = LuupsColors.muted)
        }
    }
}

/** Empty-share message: a bold title over a muted explanation, centred in the list's width. */
@Composable
private fun EmptyState(title: String, detail: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = LuupsColors.text)
        Text(detail, fontSize = 13.sp, color = LuupsColors.muted, textAlign = TextAlign.Center)
    }
}

/**
 * List row. Thumbnails are a fixed 112×63 with Fit, so the whole preview shows inside the frame.
 * The text column takes the remaining width through weight.
 */
@Composable
private fun MyFeedMediaRow(media: FeedMedia) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 84.dp)
            .clip(RoundedCornerShape(LuupsRadius.tile))
            .background(LuupsColors.surface)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The border is added after the size, outside the thumb's own clip, so it outlines the
        // full frame even when the image is letterboxed.
        MyFeedMediaThumb(
            media = media,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .size(width = 112.dp, height = 63.dp)
                .border(1.dp, LuupsColors.text.copy(alpha = 0.08f), RoundedCornerShape(LuupsRadius.tile)),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(media.displayNameText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = LuupsColors.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(media.detailLine(context), fontSize = 12.sp, color = LuupsColors.muted, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/**
 * Grid card. The preview fills a 4:3 box using Crop, so it covers the box and its edges may be cut
 * off.
 */
@Composable
private fun MyFeedMediaCard(media: FeedMedia) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LuupsRadius.tile))
            .background(LuupsColors.surface)
            .border(1.dp, LuupsColors.text.copy(alpha = 0.08f), RoundedCornerShape(LuupsRadius.tile)),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(LuupsColors.background)) {
            MyFeedMediaThumb(media, ContentScale.Crop, Modifier.fillMaxSize())
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(media.displayNameText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = LuupsColors.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(media.detailLine(context), fontSize = 12.sp, color = LuupsColors.muted, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/**
 * Shows the preview image, or a kind icon when no URL exists. Videos also get a centred play
 * glyph.
 */
@Composable
private fun MyFeedMediaThumb(
    media: FeedMedia,
    contentScale: ContentScale,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(LuupsRadius.tile))
            .background(LuupsColors.surface),
        contentAlignment = Alignment.Center,
    ) {
        val previewUrl = media.previewUrl
        if (previewUrl != null) {
            CachedAsyncImage(
                previewUrl,
                media.displayNameText,
                Modifier.fillMaxSize(),
                contentScale,
            )
        } else {
            Icon(
                imageVector = if (media.isVideoKind) LuupsIcon.video else LuupsIcon.image,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = LuupsColors.muted,
            )
        }
        // Placed after the image in the Box, so the play glyph is drawn on top of it and centred
        // by contentAlignment.
        if (media.isVideoKind) {
            Icon(
                LuupsIcon.playFill,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LuupsColors.surface,
            )
        }
    }
}

/**
 * Preference order is thumb, then poster, then src. The result is null only when all three are
 * null.
 */
private val FeedMedia.previewUrl: String? get() = thumb ?: poster ?: src

/**
 * Only the exact type "video" counts as video. Every other value, null included, is treated as an
 * image.
 */
private val FeedMedia.isVideoKind: Boolean get() = type == "video"

private val FeedMedia.displayNameText: String
    get() {
        val name = originalName?.trim()
        // A blank or whitespace-only name is skipped in favour of the generic kind label.
        if (!name.isNullOrEmpty()) return name
        return if (isVideoKind) "Video" else "Image"
    }

/**
 * Adds the formatted size to the kind only for a positive fileSize. Null or zero gives just
 * "Video" or "Image".
 */
private fun FeedMedia.detailLine(context: Context): String {
    val kind = if (isVideoKind) "Video" else "Image"
    val size = fileSize
    // Formatter.formatFileSize uses the context's locale for units and digits, which is why a
    // Context is passed through from the composables.
    return if (size != null && size > 0) "$kind \u00b7 ${Formatter.formatFileSize(context, size.toLong())}" else kind
}

/**
 * Unlike displayNameText, a missing name gets no kind fallback. All unnamed items share one key
 * and are ordered among themselves by fileId.
 */
private val FeedMedia.sortNameKey: String get() = originalName?.trim() ?: ""
