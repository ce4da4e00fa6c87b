/*
 * Builds the settings screen, which shows local storage figures, the signed-in account, the
 * customers whose terms were accepted, privacy actions and the app version. SettingsView keeps the
 * cache switch and limit in remembered state and mirrors each change into the "luups" shared
 * preferences. Every storage action runs in a coroutine and ends by calling reload, so
 * the byte counts on screen always follow the last change. Small private row composables give each
 * section its look, and consentDetail turns a consent record into the one-line summary shown under
 * each customer.
 */
package app.creator.luups.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.creator.luups.AppModel
import app.creator.luups.Config
import app.creator.luups.MediaCacheSettings
import app.creator.luups.models.APIError
import app.creator.luups.models.FeedUserConsent
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSpacing
import coil.Coil
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Choices offered by the cache limit menu, in megabytes; the largest, 1000 MB, is 1048576000 bytes
 * and still fits in the Int that the preference stores.
 */
private val CACHE_SIZES_MB = listOf(50, 100, 250, 500, 1000)

/**
 * Reads the acceptedAt text, which the code treats as a UTC wall-clock time; Locale.US keeps the
 * digits and parsing the same on every device.
 */
private val ACCEPTED_AT_PARSER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
private val ACCEPTED_DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

/**
 * Any value of 1000 or more is labelled "1 GB", so 1000 shows as "1 GB" and 500 shows as "500 MB".
 */
private fun cacheSizeLabel(mb: Int): String = if (mb >= 1000) "1 GB" else "$mb MB"

/**
 * Refreshes both byte counts first and only then the account, so storage figures still update
 * while offline. A failing queue query shows as 0, and a loader without a disk cache reports 0
 * as well.
 */
internal suspend fun reload(
    model: AppModel,
    queuedBytes: MutableState<Long>,
    context: Context,
    mediaCacheBytes: MutableState<Long>,
) {
    queuedBytes.value = runCatching { model.queueStore.totalQueuedBytes() }.getOrDefault(0L)
    mediaCacheBytes.value = withContext(Dispatchers.IO) {
        Coil.imageLoader(context).diskCache?.size ?: 0L
    }
    // Returns early when offline, leaving the feed user as it was instead of attempting a
    // network refresh.
    if (!model.isOnline) return
    model.refreshFeedUser()
}

@Composable
fun SettingsView(model: AppModel, nav: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that the same preferences object serves every recomposition; the keys read
    // below must match the ones the change handlers write.
    val prefs = remember { context.getSharedPreferences("luups", Context.MODE_PRIVATE) }
    var mediaCacheEnabled by remember { mutableStateOf(prefs.getBoolean("mediaCacheEnabled", true)) }
    // The default is 250 * 1024 * 1024 = 262144000 bytes, which CacheLimitRow shows as 250 MB.
    var maxCacheBytes by remember { mutableStateOf(prefs.getInt("mediaCacheMaxBytes", 250 * 1024 * 1024)) }
    val queuedBytes = remember { mutableStateOf(0L) }
    val mediaCacheBytes = remember { mutableStateOf(0L) }
    // Why the last revoke failed; cleared by the next one that succeeds.
    var revokeError by remember { mutableStateOf<String?>(null) }

    suspend fun reload() = reload(model, queuedBytes, context, mediaCacheBytes)
    // The Unit key runs the first load once, when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    val versionName = remember {
        // Falls back to a dash when the package lookup throws or yields no version name.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0)?.versionName }.getOrNull() ?: "—"
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(LuupsColors.background)
            .verticalScroll(rememberScrollState()),
    ) {
        Text("Settings", Modifier.fillMaxWidth().padding(vertical = 12.dp), color = LuupsColors.text,
            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)

        Column(Modifier.fillMaxWidth().padding(horizontal = LuupsSpacing.screen), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            SettingsSection("Storage") {
                SettingsValueRow("Pending uploads", Formatter.formatFileSize(context, queuedBytes.value))
                SettingsButtonRow("Clear sent submissions") {
                    // The sent entries are cleared first and reload runs afterwards, so "Pending
                    // uploads" reflects the queue after clearing. A failed clear is swallowed, and
                    // the figure is still refreshed.
                    scope.launch {
                        runCatching { model.clearFinished() }
                        reload()
                    }
                }
                SettingsToggleRow("Cache feed media on phone", mediaCacheEnabled) {
                    mediaCacheEnabled = it
                    // The preference is written before the global loader is rebuilt, so the
                    // builder can read the new setting from it.
                    prefs.edit().putBoolean("mediaCacheEnabled", it).apply()
                    Coil.setImageLoader(MediaCacheSettings.buildImageLoader(context))
                    scope.launch {
                        // Turning caching off also empties whatever disk cache the current loader
                        // exposes, and the ?. skips this step when there is none. Turning it on
                        // clears nothing.
                        if (!it) withContext(Dispatchers.IO) { Coil.imageLoader(context).diskCache?.clear() }
                        reload()
                    }
                }
                // The limit is stored in bytes, and the row converts to and from megabytes.
                CacheLimitRow(maxCacheBytes, mediaCacheEnabled) { bytes ->
                    maxCacheBytes = bytes
                    prefs.edit().putInt("mediaCacheMaxBytes", bytes).apply()
                    scope.launch {
                        // Drop cached media that no longer fits under the new limit.
                        withContext(Dispatchers.IO) {
                            val diskCache = Coil.imageLoader(context).diskCache
                            // The cache is emptied as a whole rather than trimmed. For example,
                            // 300 MB cached under a new 250 MB limit clears everything, while 200
                            // MB cached is kept.
                            if (diskCache != null && diskCache.size > bytes) diskCache.clear()
                        }
                        reload()
                    }
                }
                SettingsValueRow("Media cache", Formatter.formatFileSize(context, mediaCacheBytes.value))
                SettingsButtonRow("Clear media cache") {
                    scope.launch {
                        withContext(Dispatchers.IO) { Coil.imageLoader(context).diskCache?.clear() }
                        reload()
                    }
                }
            }

            SettingsSection("Account") {
                // Read once per composition, so this section and "Accepted terms" below both
                // switch as soon as the model's email changes.
                val email = model.feedUserEmail
                if (email != null) {
                    SettingsValueRow("Signed in as", email)
                    SettingsButtonRow("Sign out", MaterialTheme.colorScheme.error) {
                        // Only the sign-out is launched here. The row changes to the caption when
                        // feedUserEmail becomes null.
                        scope.launch { model.signOutFeedUser() }
                    }
                } else {
                    SettingsCaption("Sign in under “Me” to see your contributions and get the forms prefilled.")
                }
                SettingsButtonRow("Delete account", MaterialTheme.colorScheme.error) {
                    // Hands the deletion request to whatever app handles a web view intent.
                    // Nothing in the app's own state changes here.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse(Config.ACCOUNT_DELETION_URL)),
                    )
                }
                SettingsCaption("Request deletion of your Luups account and associated personal data.")
            }

            SettingsSection("Accepted terms") {
                // Three cases in order: signed out, signed in with no consents, and a list of
                // consents. A signed-out user never sees stored consents even if the list is
                // non-empty.
                if (model.feedUserEmail == null) {
                    SettingsCaption("Sign in under “Me” to accept a customer’s submission terms once and manage your consent here.")
                } else if (model.consents.isEmpty()) {
                    SettingsCaption("No customers yet. The first time you submit to a customer you accept their terms once — after that you won’t be asked again.")
                } else {
                    model.consents.forEach { consent ->
                        key(consent.customerId) {
                            ConsentRow(consent, onRevoke = {
                                revokeError = runCatching { model.revokeConsent(consent.customerId) }.exceptionOrNull()
                                    ?.let { "Couldn't withdraw consent: ${(it as? APIError)?.userMessage ?: it.message}" }
                            })
                        }
                    }
                    revokeError?.let { SettingsCaption(it) }
                    SettingsCaption("Swipe a customer to withdraw consent — you’ll be asked to accept again on your next submission to them.",
                        style = MaterialTheme.typography.labelSmall)
                }
            }

            SettingsSection("Privacy") {
                SettingsButtonRow("Privacy policy") {
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(Config.PRIVACY_POLICY_URL)))
                }
                // Runs synchronously on the click with no confirmation step.
                SettingsButtonRow("Reset anonymous visitor ID") { model.resetVisitorId() }
                SettingsCaption("Used for likes and comments in feeds. Resetting it does not delete your account.", style = MaterialTheme.typography.labelSmall)
            }

            SettingsSection("About") { SettingsValueRow("Version", versionName) }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, Modifier.padding(start = 16.dp, bottom = 6.dp), color = LuupsColors.muted, style = MaterialTheme.typography.labelMedium)
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(LuupsRadius.card)).background(LuupsColors.surface),
            content = content,
        )
    }
}

@Composable
private fun SettingsValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = LuupsColors.text, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = LuupsColors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun SettingsButtonRow(label: String, color: Color = LuupsColors.accent, onClick: () -> Unit) {
    // The whole width is the click target, and the padding sits inside the clickable area so the
    // margins also respond to taps.
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        color = color, style = MaterialTheme.typography.bodyMedium)
}

// One accepted customer; swiping it from end to start withdraws the consent.
@Composable
private fun ConsentRow(consent: FeedUserConsent, onRevoke: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    // A swipe to the edge asks twice (drag end and settle); one revoke runs at a time.
    var revoking by remember { mutableStateOf(false) }
    // Only an end-to-start swipe triggers onRevoke; start-to-end is also turned off below. The
    // row always springs back and leaves the list once the revoke succeeds, so a failed one stays.
    val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.EndToStart && !revoking) {
            revoking = true
            scope.launch { onRevoke(); revoking = false }
        }
        false
    })
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize().background(LuupsColors.surface).padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text("Revoke", color = LuupsColors.danger, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium)
            }
        },
        enableDismissFromStartToEnd = false,
    ) {
        Column(
            Modifier.fillMaxWidth().background(LuupsColors.surface).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A missing customer name shows as the generic "Customer".
            Text(consent.customerName ?: "Customer", color = LuupsColors.text, style = MaterialTheme.typography.bodyMedium)
            Text(consentDetail(consent), color = LuupsColors.muted, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Builds one line from up to two parts joined by " · ". A consent with an unreadable or missing
 * timestamp and current = false gives "Accepted · terms updated since — you'll re-accept next
 * time".
 */
private fun consentDetail(consent: FeedUserConsent): String {
    val parts = mutableListOf<String>()
    val date = consent.acceptedAt?.let {
        runCatching {
            // The parsed time is fixed to UTC and moved into the device zone before its date is
            // taken, so a late-evening UTC acceptance can show the following day in zones ahead of
            // UTC.
            LocalDateTime.parse(it, ACCEPTED_AT_PARSER)
                .atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())
                .toLocalDate()
        }.getOrNull()
    }
    parts.add(if (date != null) "Accepted " + ACCEPTED_DATE_FORMAT.format(date) else "Accepted")
    // A consent that is not current means the customer's terms changed since acceptance, and this
    // note is added after the date.
    if (!consent.current) parts.add("terms updated since — you’ll re-accept next time")
    return parts.joinToString(" · ")
}

@Composable
private fun SettingsCaption(text: String, style: TextStyle? = null) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = LuupsColors.muted, style = style ?: MaterialTheme.typography.labelMedium)
}

@Composable
private fun SettingsToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = LuupsColors.text, style = MaterialTheme.typography.bodyMedium)
        // The switch holds no state of its own. It shows the caller's checked value and reports
        // each flip back to the caller.
        Switch(checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = LuupsColors.accent))
    }
}

@Composable
private fun CacheLimitRow(selectedBytes: Int, enabled: Boolean, onSelect: (Int) -> Unit) {
    // Whether the menu is open is local to this row and resets when the row leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Integer division rounds down; the default 262144000 bytes gives 250. A stored value that is
    // not a whole number of megabytes shows the lower figure.
    val selectedMb = selectedBytes / (1024 * 1024)
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Media cache limit", color = if (enabled) LuupsColors.text else LuupsColors.muted,
            style = MaterialTheme.typography.bodyMedium)
        Box(contentAlignment = Alignment.TopStart) {
            // While caching is off, the value is muted and taps are ignored, so the limit can only
            // change while caching is on.
            Text(cacheSizeLabel(selectedMb), Modifier.clickable(enabled = enabled) { expanded = true },
                color = if (enabled) LuupsColors.accent else LuupsColors.muted,
                style = MaterialTheme.typography.bodyMedium)
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                CACHE_SIZES_MB.forEach { mb ->
                    DropdownMenuItem(
                        text = { Text(cacheSizeLabel(mb)) },
                        onClick = { expanded = false; onSelect(mb * 1024 * 1024) },
                    )
                }
            }
        }
    }
}
