/*
 * Suspending helper that hands a customer ID to the model's recordConsent, and the upload form's
 * media, profile and phone sections (described below).
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.creator.luups.AppModel
import app.creator.luups.PickedMedia
import app.creator.luups.models.FeedUserProfile
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.PhoneField

suspend fun recordCustomerConsent(model: AppModel, customerId: String) {
    model.recordConsent(customerId)
}

/*
 * Composable helpers for an upload form (FormContent calls them), each drawn inside the caller's
 * Column. The media helper reads and edits a shared SnapshotStateList of picked media and leaves
 * picking itself to the onPickMedia callback. The profile helper shows identity details, and the
 * phone helper binds a field to a MutableState. Because both are snapshot state, edits made here,
 * such as removing an item, recompose the caller's form too.
 */

// Media section: picker prompt while nothing is picked, otherwise the picked strip and an "Add more" link.
@Composable
internal fun ColumnScope.mediaSection(
    list: SnapshotStateList<PickedMedia>,
    onPickMedia: () -> Unit,
    maxFiles: Int,
) {
    // With nothing picked, the whole full-width row is the tap target for picking.
    if (list.isEmpty()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPickMedia() },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LuupsIcon.image, null, Modifier.size(18.dp), tint = LuupsColors.accent)
            Text(
                text = "Choose photos or videos",
                color = LuupsColors.accent,
                fontSize = 15.sp,
            )
        }
    } else {
        // Removal matches by id, so every entry sharing the removed item's id is dropped, and once
        // the list empties the prompt returns.
        PickedMediaStrip(list, { item -> list.removeAll { it.id == item.id } })
        // The link hides once the count reaches the limit: with maxFiles 10 it shows at 9 items
        // and is gone at 10.
        if (list.size < maxFiles) {
            Text(
                text = "Add more",
                modifier = Modifier.clickable { onPickMedia() },
                color = LuupsColors.accent,
                fontSize = 15.sp,
            )
        }
    }
    // The hint is drawn in both branches, so the limit stays visible whether or not anything is
    // picked.
    Text(
        text = "Up to $maxFiles files",
        color = LuupsColors.muted,
        fontSize = 12.sp,
    )
}

// Identity row: avatar, optional name, e-mail (profile first, then the model's) and an optional subtitle.
@Composable
internal fun ColumnScope.profileRow(
    profile: FeedUserProfile?,
    model: AppModel,
    subtitle: String?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IdentityAvatar(profile?.avatar)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // A null or empty name adds no line rather than a blank one.
            profile?.name?.takeIf { it.isNotEmpty() }?.let {
                Text(text = it, color = LuupsColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // A null profile or a null profile email falls back to the model's email, and if that
            // is null too the line shows empty text.
            Text(
                text = profile?.email ?: model.feedUserEmail.orEmpty(),
                color = LuupsColors.muted,
                fontSize = 12.sp,
            )
            subtitle?.let { Text(text = it, color = LuupsColors.muted, fontSize = 12.sp) }
        }
    }
}

@Composable
internal fun ColumnScope.phoneField(state: MutableState<String>) {
    // Each edit is written straight back into state, so the caller reads the current number from
    // the same MutableState.
    PhoneField(
        state.value,
        { state.value = it },
        Modifier.fillMaxWidth(),
    )
}
