/*
 * Shows the signed-in user's contributed projects under a profile header and lets them edit their
 * name and phone in a bottom sheet. MyFeedView reads model.myFeeds, sorts it by title and hands it
 * to a LazyColumn as list rows or two-column cards. Rows and cards both draw their image through
 * MyFeedProjectLogo and their last line through uploadSummary, and a tap on either navigates by
 * entry slug. A non-null feedUserEmail gates the toolbar actions, the loading and the list. The edit
 * sheet is opened and closed by a flag held in MyFeedView, and a successful save closes it through
 * the same dismiss callback.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.creator.luups.AppModel
import app.creator.luups.Routes
import app.creator.luups.models.MyFeedsResponse
import app.creator.luups.ui.components.CachedAsyncImage
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsIconButton
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSpacing
import app.creator.luups.ui.components.MediaLayout
import app.creator.luups.ui.components.MediaLayoutToggle
import app.creator.luups.ui.components.MediaSort
import app.creator.luups.ui.components.MediaSortMenu
import app.creator.luups.ui.components.PhoneField
import kotlinx.coroutines.launch

/**
 * Feed of the projects the signed-in user contributed to, with an editable
 * profile header. Projects can be shown as a list or as a two-column grid.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyFeedView(model: AppModel, nav: NavHostController) {
    // This scope belongs to this composable's lifetime, so a pull-to-refresh reload launched in it
    // is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The sheet flag, layout, sort and refresh state live only in remember, so they return to
    // their defaults (closed, List, NameAsc, not refreshing) whenever the screen is composed
    // afresh.
    var showEditSheet by remember { mutableStateOf(false) }
    var layout by remember { mutableStateOf(MediaLayout.List) }
    var sort by remember { mutableStateOf(MediaSort.NameAsc) }
    var refreshing by remember { mutableStateOf(false) }
    val signedIn = model.feedUserEmail != null
    // The list is re-sorted only when myFeeds or sort changes. Titles compare case-insensitively
    // and sort.ascending flips that result, but ties fall back to id ascending in both directions.
    // For example, "apple" (id 2), "Apple" (id 1) and "Banana" sort ascending as Apple(1),
    // apple(2), Banana and descending as Banana, Apple(1), apple(2).
    val feeds = remember(model.myFeeds, sort) {
        model.myFeeds.sortedWith { a, b ->
            val byName = a.title.compareTo(b.title, ignoreCase = true)
            if (byName != 0) {
                if (sort.ascending) byName else -byName
            } else {
                a.id.compareTo(b.id)
            }
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("My feed") },
                actions = {
                    if (signedIn) {
                        // Sort and layout controls appear only when there is something to order,
                        // while the edit button shows whenever the user is signed in.
                        if (feeds.isNotEmpty()) {
                            MediaSortMenu(sort, { sort = it })
                            MediaLayoutToggle(layout, { layout = it })
                        }
                        LuupsIconButton(LuupsIcon.edit, "Edit", null) { showEditSheet = true }
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = LuupsColors.background,
                    titleContentColor = LuupsColors.text,
                ),
            )
        },
        containerColor = LuupsColors.background,
    ) { padding ->
        if (!signedIn) {
            // Returning from the content lambda here means neither the load effect nor the list is
            // composed while signed out. When feedUserEmail becomes non-null, the effect below
            // enters composition and triggers the first load.
            SignedOutState(modifier = Modifier.padding(padding))
            return@Scaffold
        }

        // Reload the feed whenever this screen enters composition; pull to
        // refresh reloads it as well.
        LaunchedEffect(Unit) { model.loadMyFeeds() }

        // Only the pull gesture sets refreshing, so the automatic load on entry shows no
        // indicator. The finally block clears the indicator whether loadMyFeeds returns or throws.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { scope.launch { refreshing = true; try { model.loadMyFeeds() } finally { refreshing = false } } },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            // The column always starts with the header and a spacer, followed by either one
            // empty-state item or the entries, with 10dp between every pair of items.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(LuupsSpacing.screen),
            ) {
                item { ProfileHeader(model) }
                // Because the spacer is an item of its own, the gap below the header is 10 + 4 +
                // 10 = 24dp, against 10dp between entries.
                item { Spacer(Modifier.size(4.dp)) }

                // The same empty list gives one of two messages, chosen by model.isOnline at
                // composition time.
                if (feeds.isEmpty()) {
                    item {
                        Text(
                            text = if (model.isOnline)
                                "No contributions yet — they show up here once you've submitted to a project."
                            else
                                "You're offline — your contributions appear when you're back online.",
                            color = LuupsColors.muted,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(LuupsRadius.tile))
                                .background(LuupsColors.surface)
                                .padding(12.dp),
                        )
                    }
                } else {
                    when (layout) {
                        // Items are keyed by id, so rows keep their identity when a sort change
                        // reorders them. The ids must be unique, because LazyColumn rejects
                        // duplicate keys.
                        MediaLayout.List -> items(feeds, key = { it.id }) { entry ->
                            MyFeedProjectRow(entry = entry, onClick = { nav.navigate(Routes.myFeedMedia(entry.slug)) })
                        }
                        // Entries are paired into rows, so 5 entries give rows [1,2], [3,4] and
                        // [5]. These rows have no key and are tracked by position.
                        MediaLayout.Grid -> items(feeds.chunked(2)) { rowEntries ->
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                                rowEntries.forEach { entry ->
                                    Box(modifier = Modifier.weight(1f)) {
                                        MyFeedProjectCard(
                                            entry = entry,
                                            onClick = { nav.navigate(Routes.myFeedMedia(entry.slug)) },
                                        )
                                    }
                                }
                                // A lone last card would otherwise stretch across the full width.
                                // The weighted spacer keeps it at half width, matching the cards
                                // above it.
                                if (rowEntries.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet is composed outside the Scaffold and only while the flag is set. Clearing the flag
    // drops its local state, so each opening starts again from the current profile.
    if (showEditSheet) {
        EditProfileSheet(model = model, onDismiss = { showEditSheet = false })
    }
}

@Composable
private fun ProfileHeader(model: AppModel) {
    // The header tolerates a missing profile: the avatar falls back to an icon, the name to
    // placeholder text, and the phone line is skipped when phone is null.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LuupsRadius.card))
            .background(LuupsColors.surface)
            .padding(12.dp),
    ) {
        ProfileAvatar(url = model.feedProfile?.avatar, size = 48.dp, iconSize = 22.dp)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = model.feedProfile?.name ?: "No name yet",
                color = LuupsColors.text,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
            Text(model.feedUserEmail.orEmpty(), color = LuupsColors.muted, fontSize = 12.sp)
            model.feedProfile?.phone?.let { Text(it, color = LuupsColors.muted, fontSize = 12.sp) }
        }
    }
}

@Composable
private fun ProfileAvatar(url: String?, size: Dp, iconSize: Dp) {
    // A non-null URL loads the image cropped to a circle. A null URL shows the user icon on a 15%
    // accent disc. The same composable serves the 48dp header and the 96dp sheet preview.
    if (url != null) {
        CachedAsyncImage(url, "Avatar", Modifier.size(size).clip(CircleShape), ContentScale.Crop)
    } else {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(LuupsColors.accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(LuupsIcon.user, contentDescription = null, modifier = Modifier.size(iconSize), tint = LuupsColors.accent)
        }
    }
}

@Composable
internal fun MyFeedProjectRow(entry: MyFeedsResponse.Entry, onClick: () -> Unit) {
    // The minimum height is 76dp, which is the 56dp logo plus 10dp padding on each side, so every
    // row is at least as tall as its logo. Clip comes before clickable so the ripple follows the
    // rounded corners. Padding comes after clickable so the whole tile responds to taps.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .clip(RoundedCornerShape(LuupsRadius.tile))
            .background(LuupsColors.surface)
            .clickable(onClick = onClick)
            .padding(10.dp),
    ) {
        MyFeedProjectLogo(entry.customer?.logo, iconSize = 22.dp, modifier = Modifier.size(56.dp))

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = entry.title,
                color = LuupsColors.text,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The customer line is dropped when customer, its name, or the name itself is null or
            // empty, so a row shows two or three text lines.
            entry.customer?.name?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = LuupsColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Every line is limited to one line with an ellipsis, so long titles or summaries
            // never grow the row beyond its layout.
            Text(uploadSummary(entry), color = LuupsColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

    }
}

@Composable
private fun MyFeedProjectCard(entry: MyFeedsResponse.Entry, onClick: () -> Unit) {
    // The outer column has no padding, so the logo runs to the card's edges. The 8%-alpha border
    // is drawn over the clipped background using the same rounded shape.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LuupsRadius.tile))
            .background(LuupsColors.surface)
            .border(1.dp, LuupsColors.text.copy(alpha = 0.08f), RoundedCornerShape(LuupsRadius.tile))
            .clickable(onClick = onClick),
    ) {
        // The fixed 4:3 logo area gives every card the same image height whatever the logo's own
        // proportions, which keeps the two cards in a grid row aligned.
        MyFeedProjectLogo(entry.customer?.logo, modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f))
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth().padding(10.dp),
        ) {
            Text(
                text = entry.title,
                color = LuupsColors.text,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            entry.customer?.name?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = LuupsColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(uploadSummary(entry), color = LuupsColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun MyFeedProjectLogo(logo: String?, iconSize: Dp = 30.dp, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so the size the caller passes decides the box, and
    // clip and background then fill that box.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(LuupsRadius.tile))
            .background(LuupsColors.background),
        contentAlignment = Alignment.Center,
    ) {
        // The logo is fitted inside an 8dp inset, so the whole logo stays visible uncropped.
        // Without a logo, the placeholder icon uses iconSize: 22dp from rows, or the 30dp default
        // for cards.
        if (logo != null) {
            CachedAsyncImage(logo, null, Modifier.fillMaxSize().padding(8.dp), ContentScale.Fit)
        } else {
            Icon(LuupsIcon.image, contentDescription = null, modifier = Modifier.size(iconSize), tint = LuupsColors.accent)
        }
    }
}

@Composable
private fun SignedOutState(modifier: Modifier = Modifier) {
    // The column fills the space the Scaffold leaves and centers its icon, title and text with
    // 16dp between them.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        modifier = modifier.fillMaxSize().padding(LuupsSpacing.prominent),
    ) {
        Icon(LuupsIcon.mail, contentDescription = null, modifier = Modifier.size(56.dp), tint = LuupsColors.accent)
        Text(
            "Sign in with your email",
            color = LuupsColors.text,
            fontWeight = FontWeight.Bold,
            fontSize = 22.sp,
        )
        Text(
            "Sign in with your email and a one-time code to see everything you've submitted across projects — and get the forms prefilled.",
            color = LuupsColors.muted,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Bottom sheet with a Cancel / Save bar (save stays enabled even when the
 * fields are blank), an avatar preview and name + phone fields. The avatar
 * is only shown; saving never sends an image.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditProfileSheet(model: AppModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Name and phone are copied from the profile once, and missing values become empty strings.
    // With no remember keys, a profile update while the sheet is open does not overwrite the
    // user's edits.
    var name by remember { mutableStateOf(model.feedProfile?.name.orEmpty()) }
    var phone by remember { mutableStateOf(model.feedProfile?.phone.orEmpty()) }
    var saving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Skipping the partial state opens the sheet fully, so the action bar and both fields are
    // visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Save disables the button, clears the previous error, trims both fields and waits for
    // updateFeedProfile. On success, onDismiss closes the sheet. On any exception the sheet stays
    // open with the edits intact and shows the message, or the exception itself when it has no
    // message. The finally block always re-enables Save.
    fun save() {
        scope.launch {
            saving = true
            errorMessage = null
            try {
                model.updateFeedProfile(name.trim(), phone.trim(), null)
                onDismiss()
            } catch (e: Exception) {
                errorMessage = "Couldn't save the profile: ${e.message ?: e}"
            } finally {
                saving = false
            }
        }
    }

    // Swiping the sheet away or tapping outside it calls the same onDismiss as Cancel, so unsaved
    // edits are discarded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = LuupsColors.background,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth().padding(LuupsSpacing.screen),
        ) {
            // The three children align to start, center and end of one box, so the title stays
            // centered however wide the two buttons are.
            Box(modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = onDismiss,
                    colors = ButtonDefaults.textButtonColors(contentColor = LuupsColors.accent),
                    modifier = Modifier.align(Alignment.CenterStart),
                ) { Text("Cancel") }
                Text(
                    "Edit profile",
                    color = LuupsColors.text,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp,
                    modifier = Modifier.align(Alignment.Center),
                )
                // Disabling Save while saving stops a second save from launching during one that
                // is still in flight. Cancel stays enabled throughout.
                TextButton(
                    onClick = { save() },
                    enabled = !saving,
                    colors = ButtonDefaults.textButtonColors(contentColor = LuupsColors.accent),
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) { Text("Save") }
            }

            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The preview reads model.feedProfile directly rather than local state, because
                // nothing in the sheet edits the avatar.
                ProfileAvatar(url = model.feedProfile?.avatar, size = 96.dp, iconSize = 40.dp)
            }

            Text(
                "About you".uppercase(),
                color = LuupsColors.muted,
                fontSize = 12.sp,
                letterSpacing = 0.6.sp,
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = { Text("Name") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = LuupsColors.text,
                    unfocusedTextColor = LuupsColors.text,
                    cursorColor = LuupsColors.accent,
                    focusedBorderColor = LuupsColors.accent,
                    unfocusedBorderColor = LuupsColors.muted.copy(alpha = 0.4f),
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            // The phone text is kept exactly as typed here and is trimmed only when saved.
            PhoneField(value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth())

            // Shows why the last save failed, if it did.
            errorMessage?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            // The spacer leaves a 12dp margin below the last field, or below the error when one is
            // shown.
            Spacer(Modifier.size(12.dp))
        }
    }
}

// Upload count plus the date of the last delivery, when one is known.
private fun uploadSummary(entry: MyFeedsResponse.Entry): String {
    // Only exactly 1 takes the singular, so 0 reads "0 uploads" and 3 reads "3 uploads".
    val count = if (entry.deliveries == 1) "1 upload" else "${entry.deliveries} uploads"
    // When FeedDates.display returns null, the summary is the count alone. Otherwise it becomes,
    // for example, "3 uploads · last " followed by the displayed date.
    val last = FeedDates.display(entry.lastDeliveryAt)
    return if (last != null) "$count · last $last" else count
}
