/*
 * The Activity tab: the upload queue in two sections, "Pending" (not yet sent, including failed
 * ones) and "Sent". Each row shows the project, the files, the state and, while uploading, a
 * progress bar, with Retry (unsent rows) and Delete buttons; tapping a sent row opens its receipt
 * in a sheet. "Clear sent" removes every sent row, and an offline note explains that pending rows
 * go out by themselves once a connection returns. The fixed texts and icons come from
 * QueueViewSingletons, the rows from PendingRowContent / SentRowContent and the
 * button actions from RetryDeliveryAction, DeleteQueuedDeliveryAction and ClearFinishedAction.
 */
package app.creator.luups.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.creator.luups.AppModel
import app.creator.luups.queue.PendingDelivery
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsIconButton
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSpacing
import kotlinx.coroutines.launch

/** The screen's fixed texts and icons. */
private val pieces = QueueViewSingletons

/** The Activity tab: pending and sent deliveries, clear sent, and a sent row's receipt. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueView(model: AppModel, nav: NavHostController) {
    val scope = rememberCoroutineScope()
    // The sent row last tapped; non-null shows its receipt.
    val receiptItem = remember { mutableStateOf<PendingDelivery?>(null) }
    // A failed delivery stays under Pending, where Retry can send it again.
    val pending = model.queue.filter { !it.isFinished }
    val sent = model.queue.filter { it.isFinished }

    Column(Modifier.fillMaxSize().background(LuupsColors.background)) {
        CenterAlignedTopAppBar(
            title = pieces.activityTitle,
            actions = {
                if (sent.isNotEmpty()) {
                    TextButton(onClick = { scope.launch(block = ClearFinishedAction(model)) }, content = pieces.clearSentLabel)
                }
            },
            windowInsets = WindowInsets(0.dp),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.Transparent, titleContentColor = LuupsColors.text,
            ),
        )
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = LuupsSpacing.screen, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!model.isOnline && pending.isNotEmpty()) {
                item(content = pieces.offlineNotice)
            }
            if (pending.isNotEmpty()) {
                item(content = pieces.pendingHeader)
                val rows = PendingRowContent(pending, model)
                items(pending.size, contentType = PendingRowContentType(PendingRowNoContentType, pending)) { rows(this, it) }
            }
            if (sent.isNotEmpty()) {
                item(content = pieces.sentHeader)
                val rows = SentRowContent(sent, model, receiptItem)
                items(sent.size, contentType = SentRowContentType(SentRowNoContentType, sent)) { rows(this, it) }
            }
        }
    }

    receiptItem.value?.let { item ->
        ModalBottomSheet(onDismissRequest = { receiptItem.value = null }) {
            ReceiptView(model, item) { receiptItem.value = null }
        }
    }
}

/** A section title over the rows of the queue, e.g. "Pending". */
@Composable
fun QueueSectionHeader(title: String) {
    Text(
        title.uppercase(),
        Modifier.padding(top = 8.dp, start = 4.dp),
        color = LuupsColors.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
    )
}

/**
 * One delivery: project title, file count and size, state line (red when failed) and, while
 * uploading, the progress bar; Retry for unsent rows, Delete for all. [onClick] (sent rows) opens
 * the receipt.
 */
@Composable
fun QueueItemRow(model: AppModel, item: PendingDelivery, onClick: (() -> Unit)?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress = model.uploadProgress[item.id]
    val files = if (item.files.size == 1) "1 file" else "${item.files.size} files"
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(LuupsRadius.tile), color = LuupsColors.surface) {
        Row(
            (if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    model.project(item.projectRef)?.displayTitle ?: item.projectRef,
                    color = LuupsColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text("$files · ${Formatter.formatFileSize(context, item.totalBytes)}", color = LuupsColors.muted, fontSize = 12.sp)
                Text(
                    queueStateLine(item, model.isOnline),
                    color = if (item.isPermanentlyFailed) StatusRed else LuupsColors.muted,
                    fontSize = 12.sp,
                )
                if (progress != null) {
                    LinearProgressIndicator(progress = { progress.toFloat() }, Modifier.fillMaxWidth(), color = LuupsColors.accent)
                }
            }
            if (!item.isFinished) {
                LuupsIconButton(LuupsIcon.retry, "Retry", "Retry now", LuupsColors.accent) { scope.launch(block = RetryDeliveryAction(model, item)) }
            }
            LuupsIconButton(LuupsIcon.trash, "Delete", "Delete", StatusRed) { scope.launch(block = DeleteQueuedDeliveryAction(model, item)) }
        }
    }
}

/** The row's state in words; a failure shows the coordinator's message, e.g. "Storage rejected the file (HTTP 413)." */
private fun queueStateLine(item: PendingDelivery, online: Boolean): String = when (val state = item.state) {
    is PendingDelivery.State.Queued -> item.lastError ?: if (online) "Queued" else "Waiting for a connection"
    is PendingDelivery.State.Creating -> "Preparing…"
    is PendingDelivery.State.Uploading -> "Uploading ${item.uploadedCount} of ${item.files.size}"
    is PendingDelivery.State.Finalizing -> "Finishing…"
    is PendingDelivery.State.Done -> "Sent"
    is PendingDelivery.State.Failed -> state.message
}
