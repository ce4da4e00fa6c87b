/*
 * Shows a full-screen modal that reports the upload state of a pending delivery, and formats a
 * stored consent timestamp for display. Title, message and progress fraction are each worked out
 * separately from the same inputs. Being offline overrides everything, a null delivery means files
 * are still being copied into the queue, and otherwise the delivery's state picks each value. A
 * tap-swallowing scrim covers the screen behind a card with a spinner, two texts and a progress
 * bar.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.creator.luups.queue.PendingDelivery
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsRadius
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
private fun UploadProgressModal(delivery: PendingDelivery?, progress: Double?, isOnline: Boolean) {
    // Offline is checked before the delivery, so any delivery, even one already uploading, reads
    // as queued while there is no connection.
    val title = when {
        !isOnline -> "Queueing submission"
        delivery == null -> "Preparing upload"
        else -> when (delivery.state) {
            is PendingDelivery.State.Queued -> "Queueing submission"
            is PendingDelivery.State.Creating -> "Preparing upload"
            is PendingDelivery.State.Uploading -> "Uploading"
            is PendingDelivery.State.Finalizing -> "Finishing"
            is PendingDelivery.State.Done -> "Upload complete"
            is PendingDelivery.State.Failed -> "Upload failed"
        }
    }
    // While uploading, the file number shown is uploadedCount + 1, capped at files.size. With 3
    // files and all 3 uploaded it still reads "3 of 3", not "4 of 3". A failed state shows its own
    // message.
    val message = when {
        !isOnline -> "This will send automatically when you're back online."
        delivery == null -> "Copying files into the upload queue."
        else -> when (val s = delivery.state) {
            is PendingDelivery.State.Queued -> "Waiting for a connection."
            is PendingDelivery.State.Creating -> "Creating your submission."
            is PendingDelivery.State.Uploading ->
                "Uploading file ${minOf(delivery.uploadedCount + 1, delivery.files.size)} of ${delivery.files.size}."
            is PendingDelivery.State.Finalizing -> "Saving the submission."
            is PendingDelivery.State.Done -> "Done."
            is PendingDelivery.State.Failed -> s.message
        }
    }
    // Null means an indeterminate bar. While uploading, a supplied progress is used as given;
    // otherwise uploadedCount divided by file count is used, so 2 of 4 gives 0.5. maxOf(1, …)
    // keeps an empty file list from dividing by zero.
    val fraction: Float? = when {
        !isOnline || delivery == null -> null
        else -> when (delivery.state) {
            is PendingDelivery.State.Uploading ->
                (progress ?: (delivery.uploadedCount.toDouble() / maxOf(1, delivery.files.size))).toFloat()
            is PendingDelivery.State.Finalizing, is PendingDelivery.State.Done -> 1f
            else -> null
        }
    }

    // Remembered so the same source survives recomposition; with no indication, taps on the scrim
    // show no ripple.
    val interaction = remember { MutableInteractionSource() }
    val scrim = Color(0x47000000)
    Box(
        // Consumes taps so the form behind the scrim stays inert.
        modifier = Modifier.fillMaxSize().background(scrim).clickable(
            interactionSource = interaction, indication = null, onClick = {}
        ),
        contentAlignment = Alignment.Center
    ) {
        // The outer padding comes before the clip, so the card keeps a 24dp margin from the screen
        // edges. The padding after the background spaces the content inside the card.
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 310.dp)
                .clip(RoundedCornerShape(LuupsRadius.card))
                .background(LuupsColors.surface)
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = LuupsColors.accent)
            Text(text = title, color = LuupsColors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
                text = message,
                color = LuupsColors.muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
            // The determinate bar appears only once a fraction is known; in every other state the
            // bar animates without a value.
            if (fraction != null) {
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.fillMaxWidth(),
                    color = LuupsColors.accent
                )
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = LuupsColors.accent)
            }
        }
    }
}

/**
 * Reads the text as a UTC time in "yyyy-MM-dd HH:mm:ss" form, shifts it to the device's zone, then
 * formats just the date in the locale's medium style. Because of the shift, a time late or early
 * in the UTC day can show a neighbouring calendar day. Any parse or format failure gives null
 * instead of throwing.
 */
private fun formatConsentDate(acceptedAt: String): String? {
    return runCatching {
        java.time.LocalDateTime.parse(acceptedAt, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            .atZone(java.time.ZoneOffset.UTC)
            .withZoneSameInstant(java.time.ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }.getOrNull()
}
