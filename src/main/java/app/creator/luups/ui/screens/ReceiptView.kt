/*
 * Shows a scrollable receipt for a finished delivery, built from the delivery's own fields and
 * from the project that the model finds by the delivery's projectRef. ReceiptView works out the
 * title, customer name, reference, sender and timestamp once at the top. It then lays out a header
 * with a Done button, a success card, a grid of label/value tiles drawn by MetaItem, a list of
 * files drawn by FileRow, and an optional support line. The neutral project theme is passed down
 * to both helpers, so every text and accent colour comes from that one theme. The only interaction
 * is the Done button, which calls onDone.
 */
package app.creator.luups.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.creator.luups.AppModel
import app.creator.luups.queue.PendingDelivery
import app.creator.luups.queue.PendingFile
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSpacing
import app.creator.luups.ui.components.ProjectTheme
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * withZone lets this formatter accept zone-less values such as an Instant by converting them into
 * the device's zone. The zone is read once, when this top-level value is initialised, so a later
 * change of device time zone is not reflected while the process lives.
 */
private val ReceiptDateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())

@Composable
fun ReceiptView(
    model: AppModel,
    delivery: PendingDelivery,
    onDone: () -> Unit,
) {
    val neutral = ProjectTheme.neutral
    // If the project lookup returns null, info is null and every customer-derived value below
    // falls back: the title becomes the raw projectRef, the company becomes "Luups", and the
    // support line is hidden.
    val info = model.project(delivery.projectRef)?.info
    val title = model.project(delivery.projectRef)?.displayTitle ?: delivery.projectRef
    // Whitespace-only names are rejected as well as missing ones: "  " trims to "", takeIf turns
    // it into null, and the fallback applies.
    val company = info?.customer?.name?.trim()?.takeIf { it.isNotEmpty() } ?: "Luups"
    // A null reference means the Reference tile is left out of the grid below.
    val reference = delivery.remote?.deliveryId
    // Blank senders become null, which swaps the Name tile for a Files count tile.
    val senderName = delivery.form.senderName?.trim()?.takeIf { it.isNotEmpty() }
    // The completion time is preferred, and the creation time is used only when the delivery has
    // no completedAt.
    val completed = ReceiptDateFormatter.format(delivery.completedAt ?: delivery.createdAt)

    Column(
        Modifier
            .fillMaxWidth()
            .background(neutral.background)
            .verticalScroll(rememberScrollState())
            .padding(LuupsSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The weight(1f) on the title takes all spare width, which pushes the Done button to the
        // right edge.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Receipt",
                color = neutral.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = onDone,
                colors = ButtonDefaults.textButtonColors(contentColor = neutral.accent),
            ) { Text("Done") }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = company.uppercase(),
                color = neutral.text.copy(alpha = 0.6f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )
            Text(
                text = title,
                color = neutral.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // The success card is drawn unconditionally; nothing here checks the delivery's state
        // before claiming the upload is complete.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(LuupsRadius.card))
                .background(LuupsColors.surface)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(StatusGreen.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    LuupsIcon.checkCircle,
                    contentDescription = null,
                    tint = StatusGreen,
                    modifier = Modifier.size(22.dp),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = "Upload complete",
                    color = neutral.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Your files have been uploaded successfully.",
                    color = neutral.text.copy(alpha = 0.7f),
                    fontSize = 15.sp,
                )
            }
        }

        // Always yields three or four tiles in a fixed order. The first two are always Delivered
        // to and Submitted, then Reference if one exists, then either Name or Files. The plural
        // rule gives "1 file" but "0 files" and "3 files".
        val metaItems = buildList {
            add("Delivered to" to company)
            add("Submitted" to completed)
            if (reference != null) add("Reference" to reference)
            if (senderName != null) add("Name" to senderName)
            else add("Files" to "${delivery.files.size} file${if (delivery.files.size == 1) "" else "s"}")
        }
        // Meta items are laid out two per row; a lone item is padded with a spacer.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With three tiles, chunked(2) gives [[Delivered to, Submitted], [third tile]], so the
            // last row holds a single item.
            metaItems.chunked(2).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { (label, value) ->
                        MetaItem(label, value, neutral, Modifier.weight(1f))
                    }
                    // The spacer takes the other half of the row, so a lone tile keeps half the
                    // width instead of stretching across the whole row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        // The whole section is skipped for an empty list, although the Files tile above can still
        // read "0 files" when there is no sender name.
        if (delivery.files.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "FILES DELIVERED",
                        color = neutral.text.copy(alpha = 0.55f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = "${delivery.files.size} file${if (delivery.files.size == 1) "" else "s"}",
                        color = neutral.text.copy(alpha = 0.5f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.0.sp,
                    )
                }
                // Files are laid out eagerly inside the scrolling column rather than lazily, so
                // every row is composed even for a long list.
                delivery.files.forEach { FileRow(it, neutral) }
            }
        }

        // The address is trimmed first, so a blank address hides the line just as a missing one
        // does.
        val support = info?.customer?.supportEmail?.trim()
        if (!support.isNullOrEmpty()) {
            Text(
                text = "Questions and support can be sent to $support",
                color = neutral.text.copy(alpha = 0.55f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Draws one rounded tile with an uppercased label over its value. The caller passes a weight
 * through modifier, so two tiles in a row share the width evenly. Long values are cut to two lines
 * and end with an ellipsis.
 */
@Composable
private fun MetaItem(label: String, value: String, theme: ProjectTheme, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(LuupsRadius.card))
            .background(LuupsColors.surface)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = label.uppercase(),
            color = theme.text.copy(alpha = 0.55f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )
        Text(
            text = value,
            color = theme.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws one row for a delivered file: a tinted icon tile, the file name shortened to a single
 * line, and the size on the right. The name's weight(1f) keeps the size text visible however long
 * the name is.
 */
@Composable
private fun FileRow(file: PendingFile, theme: ProjectTheme) {
    val context = LocalContext.current
    // The kind's name is compared without regard to case, and any kind not named video falls back
    // to the image icon.
    val isVideo = file.kind.name.equals("video", ignoreCase = true)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LuupsRadius.card))
            .background(LuupsColors.surface)
            .padding(11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(LuupsRadius.tile))
                .background(theme.accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (isVideo) LuupsIcon.video else LuupsIcon.image,
                contentDescription = null,
                tint = theme.accent,
                modifier = Modifier.size(18.dp),
            )
        }
        Text(
            text = file.name,
            color = theme.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // formatFileSize turns the raw byte count into a short string with units, following the
        // context's locale; this is why FileRow reads LocalContext.
        Text(
            text = Formatter.formatFileSize(context, file.size),
            color = theme.text.copy(alpha = 0.55f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
