/*
 * Builds one project's hub screen and its private pieces. ProjectDetailView looks up the project
 * by ref in AppModel and derives the theme, title, image URLs, feed flags and the unfinished queue
 * entries for that ref. It lays these out in a Scaffold with a themed top bar, a scrolling body
 * and a fixed bottom bar. Two saveable flags open the remove-confirmation dialog and the downloads
 * sheet. HeaderImage, LockBanner, PendingStrip and RemoveProjectBar draw parts of the body and
 * bottom bar, and pendingStatusText turns each queued delivery's state into one status line.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import app.creator.luups.AppModel
import app.creator.luups.Routes
import app.creator.luups.models.ProjectInfo
import app.creator.luups.queue.PendingDelivery
import app.creator.luups.ui.components.CachedAsyncImage
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsPrimaryButton
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSecondaryButton
import app.creator.luups.ui.components.LuupsSpacing
import app.creator.luups.ui.components.ProjectTheme

/**
 * Screen-local tints. PendingOrange colours the pending strip, and WarningYellow is the base of
 * the lock banner's background.
 */
private val PendingOrange = Color(0xFFFF9500)
private val WarningYellow = Color(0xFFFFCC00)

/**
 * Project hub — header art, pending strip, actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectDetailView(
    model: AppModel,
    nav: NavHostController,
    ref: String,
) {
    // rememberSaveable keeps these flags across configuration changes such as rotation, so an open
    // dialog or sheet reopens afterwards instead of closing.
    var removeDialog by rememberSaveable { mutableStateOf(false) }
    var downloadsSheet by rememberSaveable { mutableStateOf(false) }

    // Both project and its info can be null, for example when the ref is unknown or not yet
    // fetched. Every value below therefore falls back through null-safe chains.
    val project = model.project(ref)
    val info = project?.info
    val theme = ProjectTheme.from(info?.settings)
    // Title fallback order is the fetched project title, then the stored display title, then the
    // raw ref. With nothing loaded, the ref string itself is shown.
    val title = info?.project?.title ?: project?.displayTitle ?: ref
    val name = info?.customer?.name ?: "Project"
    // The elvis only skips a null settings logo. An empty settings logo is kept, and takeIf then
    // turns it into null, so the customer logo is used only when settings.logo is null.
    val logoUrl = (info?.settings?.logo ?: info?.customer?.logo)?.takeIf { it.isNotEmpty() }
    val headerUrl = info?.settings?.backgroundImage?.takeIf { it.isNotEmpty() }

    // This is recomputed on every recomposition from the shared queue. It keeps only entries for
    // this ref that are not finished, so completed deliveries drop out of the strip.
    val pending = model.queue.filter { it.projectRef == ref && !it.isFinished }
    val settings = info?.settings
    val feedMode = settings?.feedMode
    // The feed is shown only when a mode is present and not OFF. Missing info or settings hides
    // it.
    val showFeed = feedMode != null && feedMode != ProjectInfo.Settings.FeedMode.OFF
    val feedDownloads = settings?.feedDownloads
    // Downloads depend on the feed being shown. A downloads setting other than OFF still hides the
    // button when the feed mode is OFF or absent.
    val feedDownloadsEnabled = showFeed && feedDownloads != null && feedDownloads != ProjectInfo.Settings.FeedDownloads.OFF

    // Keyed on ref, this runs once each time the screen enters composition for a ref. If the
    // device is offline at that moment, no refresh happens, and the effect does not rerun when
    // connectivity returns.
    LaunchedEffect(ref) { if (model.isOnline) model.refreshProject(ref) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(name, color = theme.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = theme.text)
                    }
                },
                actions = {
                    logoUrl?.let {
                        // The logo is confined to a 50×20 dp slot, and ContentScale.Fit keeps its
                        // whole aspect ratio inside it.
                        CachedAsyncImage(
                            url = it,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = LuupsSpacing.screen)
                                .size(width = 50.dp, height = 20.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = theme.background,
                    titleContentColor = theme.text,
                ),
            )
        },
        bottomBar = {
            RemoveProjectBar(onRemove = { removeDialog = true })
        },
        containerColor = theme.background,
    ) { contentPadding ->
        Column(
            modifier = Modifier
                .padding(contentPadding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    top = if (headerUrl == null) LuupsSpacing.screen else 0.dp,
                    bottom = LuupsSpacing.screen,
                ),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // With header art, the body's top padding is 0 so the image sits flush under the top
            // bar. Without it, a plain title is drawn after 16 dp of padding.
            if (headerUrl != null) {
                HeaderImage(url = headerUrl, title = title, theme = theme)
            } else {
                Text(
                    title,
                    color = theme.text,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = LuupsSpacing.screen),
                )
            }

            // The form description from settings takes priority over the project description. If
            // both are null, no text is drawn.
            val desc = info?.settings?.formDescription ?: info?.project?.description
            desc?.let {
                Text(
                    it,
                    color = theme.text.copy(alpha = 0.7f),
                    fontSize = 17.sp,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = LuupsSpacing.screen),
                )
            }

            // The banner needs loaded info. When info is null, the offline note near the end of
            // the body is shown instead.
            if (info != null && !info.isAccepting) {
                LockBanner(reason = info.lockReason, theme = theme)
            }

            if (pending.isNotEmpty()) {
                PendingStrip(pending)
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = LuupsSpacing.screen),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This button is rendered in every state, including offline and locked. The send
                // flow itself is reached through Routes.upload for this ref.
                LuupsPrimaryButton(
                    "Send photos & videos",
                    modifier = Modifier.fillMaxWidth(),
                    accent = theme.accent,
                    onClick = { nav.navigate(Routes.upload(ref)) },
                )
                if (showFeed) {
                    LuupsSecondaryButton(
                        "View feed",
                        modifier = Modifier.fillMaxWidth(),
                        accent = theme.accent,
                        onClick = { nav.navigate(Routes.feed(ref)) },
                    )
                }
                // Unlike the feed button, this does not navigate. It sets a flag that shows
                // FeedDownloadView on top of this screen.
                if (feedDownloadsEnabled) {
                    LuupsSecondaryButton(
                        "Downloads",
                        modifier = Modifier.fillMaxWidth(),
                        accent = theme.accent,
                        onClick = { downloadsSheet = true },
                    )
                }
            }

            // Shown whenever info is null. The text tells the user the upload waits for a
            // connection.
            if (info == null) {
                Text(
                    "You're offline or the project hasn't been fetched yet. You can still submit — the upload waits until you're back online.",
                    color = LuupsColors.muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = LuupsSpacing.screen),
                )
            }
        }
    }

    // On confirm, the dialog flag is cleared first, then the project is removed from the model,
    // then the screen pops back. Popping leaves the screen instead of keeping it open on a ref
    // that no longer exists in the model.
    if (removeDialog) {
        AlertDialog(
            onDismissRequest = { removeDialog = false },
            title = { Text("Remove project?") },
            text = { Text("This removes $title from this device. Existing uploads and submissions are not deleted.", color = LuupsColors.text) },
            confirmButton = {
                TextButton(onClick = {
                    removeDialog = false
                    model.removeProject(ref)
                    nav.popBackStack()
                }) { Text("Remove", color = LuupsColors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { removeDialog = false }) { Text("Cancel") }
            },
            containerColor = LuupsColors.surface,
        )
    }

    // The sheet owns its own content. This screen only passes the ref and title and clears the
    // flag when the sheet dismisses.
    if (downloadsSheet) {
        FeedDownloadView(
            model = model,
            projectRef = ref,
            projectTitle = title,
            onDismiss = { downloadsSheet = false },
        )
    }
}

@Composable
private fun HeaderImage(url: String, title: String, theme: ProjectTheme) {
    // This is a fixed 230 dp box. The children are stacked in order: the image, then the gradient,
    // then the title, so later children draw on top.
    Box(Modifier.fillMaxWidth().height(230.dp)) {
        // Crop fills the whole box, so art with a different aspect ratio is trimmed rather than
        // letterboxed.
        CachedAsyncImage(
            url = url,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Gradient that fades the art into the page background behind the title.
        Box(
            Modifier
                .fillMaxWidth()
                .height(125.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            theme.background,
                        ),
                    ),
                ),
        )
        // Drawn last, so it sits over the gradient's opaque lower part. The 18 dp bottom padding
        // keeps it inside the faded area.
        Text(
            title,
            color = theme.text,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = LuupsSpacing.screen)
                .padding(bottom = 18.dp),
        )
    }
}

@Composable
private fun LockBanner(reason: String?, theme: ProjectTheme) {
    // The horizontal padding comes before the background, so the tinted card is inset from the
    // screen edges. The inner 10 dp padding, applied after it, spaces the content inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = LuupsSpacing.screen)
            .background(WarningYellow.copy(alpha = 0.2f), RoundedCornerShape(LuupsRadius.card))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(LuupsIcon.lock, null, modifier = Modifier.size(16.dp), tint = theme.text)
        // Only the exact reason "billing" gets its own wording. Any other value, including null,
        // shows the generic not-accepting message.
        Text(
            if (reason == "billing") "The project is temporarily paused" else "The project isn't accepting uploads right now",
            color = theme.text,
            fontSize = 16.sp,
        )
    }
}

@Composable
private fun PendingStrip(items: List<PendingDelivery>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = LuupsSpacing.screen)
            .background(PendingOrange.copy(alpha = 0.10f), RoundedCornerShape(LuupsRadius.card))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One row is drawn per unfinished delivery, with no cap. A long queue makes the strip
        // grow, and the outer vertical scroll absorbs the extra height.
        items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(LuupsIcon.clock, null, modifier = Modifier.size(16.dp), tint = PendingOrange)
                Text(pendingStatusText(item), color = PendingOrange, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun RemoveProjectBar(onRemove: () -> Unit) {
    // navigationBarsPadding sits after the background, so the surface colour extends behind the
    // system navigation bar while the button stays above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LuupsColors.surface)
            .navigationBarsPadding(),
    ) {
        // A faint divider separates the bar from the scrolling body above it.
        HorizontalDivider(color = LuupsColors.text.copy(alpha = 0.08f))
        LuupsSecondaryButton(
            "Remove project",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = LuupsSpacing.screen)
                .padding(top = 12.dp, bottom = 10.dp),
            accent = LuupsColors.muted,
            onClick = onRemove,
        )
    }
}

/**
 * For Uploading, the count shown is the current file, 1-based. With uploadedCount 2 and 5 files,
 * this reads "Uploading 3/5 …". For Queued, a recorded lastError switches the text from waiting
 * for a connection to waiting to retry with that error. Any state not listed yields an empty
 * string, so its row shows only the clock icon.
 */
private fun pendingStatusText(item: PendingDelivery) = when (val s = item.state) {
    is PendingDelivery.State.Queued -> item.lastError?.let { "Waiting to retry — $it" } ?: "Waiting for a connection"
    is PendingDelivery.State.Creating -> "Registering submission …"
    is PendingDelivery.State.Uploading -> "Uploading ${item.uploadedCount + 1}/${item.files.size} …"
    is PendingDelivery.State.Finalizing -> "Finishing …"
    is PendingDelivery.State.Done -> "Sent"
    is PendingDelivery.State.Failed -> "Failed: ${s.message}"
    else -> ""
}
