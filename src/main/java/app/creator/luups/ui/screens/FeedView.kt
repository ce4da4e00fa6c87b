/*
 * The project feed screen. FeedView keeps one FeedScreenModel per ref and loads it on entry. Until a
 * page arrives it shows a spinner (or the error with "Try again"); a locked page shows GateView for
 * its gate; an open page shows a full-screen vertical pager of pins and posts on black, with a back
 * button and an options menu (sort by capture or upload time, refresh) on top. Each post offers a
 * like and a comments sheet (first page, "Show more", post a comment). Reaching the last page of
 * the pager asks the model for the next slice of the feed.
 */
package app.creator.luups.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.navigation.NavHostController

import app.creator.luups.AppModel
import app.creator.luups.models.FeedComment
import app.creator.luups.models.FeedMedia
import app.creator.luups.models.FeedPin
import app.creator.luups.ui.components.CachedAsyncImage
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsIconButton
import app.creator.luups.ui.components.LuupsSpacing
import app.creator.luups.ui.components.ProjectTheme

import kotlinx.coroutines.launch

/** Project feed: pager of pins and posts, or the gate while the feed is locked. */
@Composable
fun FeedView(model: AppModel, nav: NavHostController, ref: String) {
    val feed = remember(ref) { FeedScreenModel(ref, model) }
    LaunchedEffect(ref) { reloadFeedContent(feed) }

    val page = feed.page
    val gate = page?.gate
    when {
        // The first load (or a failed one) has no page to show yet.
        page == null && feed.error == null -> ComposableSingletonsFeedView.loadingScreen()
        page == null -> FeedErrorView(feed, nav)
        !page.unlocked && gate != null -> Column(
            Modifier
                .fillMaxSize()
                .background(ProjectTheme.from(page.theme).background)
                .statusBarsPadding(),
        ) {
            IconButton(onClick = { nav.popBackStack() }, content = ComposableSingletonsFeedView.backIcon)
            GateView(feed, gate)
        }
        else -> FeedPager(feed, nav, commentName = page.viewer?.name ?: model.feedProfile?.name, engagement = page.engagement)
    }
}

/** Shown when the feed could not be loaded at all: the message and a retry button. */
@Composable
private fun FeedErrorView(feed: FeedScreenModel, nav: NavHostController) {
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(LuupsColors.background).statusBarsPadding()) {
        IconButton(onClick = { nav.popBackStack() }, content = ComposableSingletonsFeedView.backIcon)
        Column(
            Modifier.fillMaxSize().padding(LuupsSpacing.prominent),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(feed.error ?: "", color = LuupsColors.text, fontSize = 15.sp)
            TextButton(onClick = { scope.launch { reloadFeedOnRetry(feed) } }, content = ComposableSingletonsFeedView.retryLabel)
        }
    }
}

/**
 * Full-screen pager over [FeedScreenModel.entries]. The status bar turns light-on-dark while it is
 * shown and goes back to what it was when it leaves (FeedPagerStatusBarRestore).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeedPager(feed: FeedScreenModel, nav: NavHostController, commentName: String?, engagement: Boolean) {
    val scope = rememberCoroutineScope()
    val entries = feed.entries
    val pagerState = rememberPagerState { entries.size }
    var menuOpen by remember { mutableStateOf(false) }
    var commentsFor by remember { mutableStateOf<FeedMedia?>(null) }

    val view = LocalView.current
    DisposableEffect(view) {
        val controller = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        val wasLight = controller?.isAppearanceLightStatusBars ?: false
        controller?.isAppearanceLightStatusBars = false
        FeedPagerStatusBarRestore(controller, wasLight)
    }
    // Each (current page, page count) pair goes to the collector, which loads more on the last page.
    LaunchedEffect(pagerState, feed) {
        snapshotFlow { pagerState.currentPage to pagerState.pageCount }.collect(FeedPagerLoadMoreCollector(feed))
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (entries.isEmpty()) {
            Text("No posts yet", Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
        }
        VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize(), key = { entries[it].id }) { index ->
            when (val entry = entries[index]) {
                is FeedPagerEntry.Pin -> FeedPinPage(entry.pin)
                is FeedPagerEntry.Post -> FeedPostPage(
                    post = entry.post,
                    engagement = engagement,
                    onLike = { scope.launch { toggleFeedLike(feed, entry.post.media) } },
                    onComments = { commentsFor = entry.post.media },
                )
            }
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }, content = ComposableSingletonsFeedView.whiteBackIcon)
            Spacer(Modifier.weight(1f))
            Box {
                LuupsIconButton(LuupsIcon.more, "Options", "Options", Color.White) { menuOpen = true }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // A new sort re-orders at once and reloads so later pages follow it too.
                    FeedSort.entries.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.title, color = LuupsColors.text) },
                            leadingIcon = { Icon(option.icon, null, Modifier.size(20.dp), tint = LuupsColors.text) },
                            trailingIcon = { if (feed.sort == option) Icon(LuupsIcon.check, null, Modifier.size(16.dp), tint = LuupsColors.accent) },
                            onClick = {
                                menuOpen = false
                                feed.sort = option
                                // Asked in the same frame as the new order, so the pager goes to
                                // the new first post instead of following the old one by its key.
                                pagerState.requestScrollToPage(0)
                                scope.launch { reloadFeedForSort(feed) }
                            },
                        )
                    }
                    DropdownMenuItem(
                        text = ComposableSingletonsFeedView.refreshLabel,
                        leadingIcon = ComposableSingletonsFeedView.refreshIcon,
                        onClick = {
                            menuOpen = false
                            scope.launch { reloadFeedPager(feed) }
                        },
                    )
                }
            }
        }
    }

    commentsFor?.let { media ->
        FeedCommentsSheet(feed, media, commentName, onDismiss = { commentsFor = null })
    }
}

/** One pin: its image (or a video's first frame) with a play glyph for videos. */
@Composable
private fun FeedPinPage(pin: FeedPin) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CachedAsyncImage(pin.src, null, Modifier.fillMaxSize(), ContentScale.Fit, showsPlaceholderBackground = false)
        if (pin.type == "video") Icon(LuupsIcon.playFill, null, Modifier.size(48.dp), tint = Color.White)
    }
}

/** One post: the media, author, caption and meta line, and the like and comment buttons. */
@Composable
private fun FeedPostPage(post: FeedPost, engagement: Boolean, onLike: () -> Unit, onComments: () -> Unit) {
    val media = post.media
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Videos show their poster; images their full source, else the thumbnail.
        val url = if (media.isVideo) media.poster ?: media.thumb else media.src ?: media.thumb
        CachedAsyncImage(url, post.item.caption, Modifier.fillMaxSize(), ContentScale.Fit, showsPlaceholderBackground = false)
        if (media.isVideo) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(LuupsIcon.playFill, null, Modifier.size(48.dp), tint = Color.White)
                media.duration?.let { Text(FeedDates.duration(it), color = Color.White, fontSize = 13.sp) }
            }
        }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .padding(start = LuupsSpacing.screen, end = 88.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(post.item.author, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            post.item.caption?.let { Text(it, color = Color.White, fontSize = 14.sp) }
            post.metaLine?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp) }
        }
        if (engagement) {
            Column(
                Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val liked = media.liked == true
                IconButton(onClick = onLike) {
                    Icon(
                        if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        if (liked) "Unlike" else "Like",
                        tint = if (liked) LuupsColors.accent else Color.White,
                    )
                }
                Text("${media.likes ?: 0}", color = Color.White, fontSize = 13.sp)
                IconButton(onClick = onComments) {
                    Icon(Icons.Outlined.ChatBubbleOutline, "Comments", tint = Color.White)
                }
                Text("${media.comments ?: 0}", color = Color.White, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Comment thread of [media] in a bottom sheet: the first page loads when it opens, "Show more"
 * pages in older comments, and a posted comment lands at the top.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeedCommentsSheet(feed: FeedScreenModel, media: FeedMedia, name: String?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var draft by remember { mutableStateOf("") }
    var posting by remember { mutableStateOf(false) }
    var postFailed by remember { mutableStateOf(false) }
    val thread = feed.threads[media.fileId]
    // Also keyed on the thread being gone: a feed reload drops every thread, and the open sheet
    // then fetches its own again.
    LaunchedEffect(media.fileId, thread == null) { feed.loadThread(media.fileId) }
    val comments = thread?.comments.orEmpty()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = LuupsColors.surface,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = LuupsSpacing.screen), verticalAlignment = Alignment.CenterVertically) {
            Text("Comments", color = LuupsColors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onDismiss, content = ComposableSingletonsFeedView.doneLabel)
        }
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f, fill = false).padding(horizontal = LuupsSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                thread == null || thread.loading && !thread.loaded -> item(content = ComposableSingletonsFeedView.loadingItem)
                // A first page that failed leaves the thread unloaded; loadThread tries again.
                !thread.loaded -> item {
                    TextButton(onClick = { scope.launch { feed.loadThread(media.fileId) } }, content = ComposableSingletonsFeedView.retryLabel)
                }
                comments.isEmpty() -> item(content = ComposableSingletonsFeedView.noCommentsItem)
            }
            // No key: with offset cursors a comment posted here can come back on the next page, and
            // a repeated key would end the list.
            items(comments.size, contentType = CommentItemContentType(CommentsNoContentType, comments)) { index ->
                CommentItem(comments, index)
            }
            if (thread != null && thread.loaded && thread.nextCursor != null) {
                if (thread.loading) {
                    item(content = ComposableSingletonsFeedView.loadingItem)
                } else {
                    item {
                        TextButton(
                            onClick = { scope.launch { loadMoreCommentThread(feed, media) } },
                            modifier = Modifier.fillMaxWidth(),
                            content = ComposableSingletonsFeedView.showMoreLabel,
                        )
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(LuupsSpacing.screen),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it; postFailed = false },
                placeholder = { Text("Add a comment…") },
                modifier = Modifier.weight(1f),
                isError = postFailed,
                supportingText = if (postFailed) ({ Text("Couldn't post the comment") }) else null,
            )
            TextButton(
                onClick = {
                    posting = true
                    scope.launch {
                        val posted = feed.postComment(media.fileId, draft.trim(), name)
                        posting = false
                        postFailed = !posted
                        if (posted) draft = ""
                    }
                },
                enabled = draft.isNotBlank() && !posting,
            ) {
                Text("Post", color = LuupsColors.accent)
            }
        }
    }
}

/** One comment: author, time and text. */
@Composable
fun CommentRow(comment: FeedComment) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(comment.name ?: "Anonymous", color = LuupsColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            FeedDates.display(comment.createdAt)?.let { Text(it, color = LuupsColors.muted, fontSize = 12.sp) }
        }
        Text(comment.body, color = LuupsColors.text, fontSize = 14.sp)
    }
}
