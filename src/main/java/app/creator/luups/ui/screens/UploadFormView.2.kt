/*
 * Holds the state helpers, submit routine and top app bar of an upload form built with Jetpack
 * Compose. The save and restore helpers turn the tag set and the picked-media list into flat
 * string lists and back, so both can be kept in saveable state. submit runs on the caller's
 * coroutine scope and works on the same MutableState objects the bar reads: it sets a fresh
 * delivery id and the submitting flag, rejects any file with an unsupported extension, and builds
 * FormFields. It then hands those fields, with a copy of the media list, to AppModel.submit, and
 * afterwards either leaves the screen or marks the form as queued offline. uploadTopBar passes
 * those shared states on to the action area.
 */
package app.creator.luups.ui.screens

import android.net.Uri
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.creator.luups.AppModel
import app.creator.luups.PickedMedia
import app.creator.luups.R
import app.creator.luups.models.FeedUserProfile
import app.creator.luups.queue.FormFields
import app.creator.luups.queue.MediaImporter
import app.creator.luups.ui.components.LuupsColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

private fun newEmptyStringState(): MutableState<String> =
    mutableStateOf("")

private fun phoneValue(state: MutableState<String>): String =
    state.value

private fun messageValue(state: MutableState<String>): String =
    state.value

private fun selectedTagsValue(state: MutableState<Set<String>>): Set<String> =
    state.value

/**
 * Turns the tag set into a list for saving; restoreTags turns it back into a set, so duplicate
 * tags cannot survive a save and restore.
 */
private fun saveTags(saverScope: SaverScope, tags: Set<String>): List<String> =
    tags.toList()

private fun restoreTags(tags: List<String>): Set<String> =
    tags.toSet()

private fun newEmptyTagsState(): MutableState<Set<String>> =
    mutableStateOf(emptySet())

// Each picked item is saved as four strings: uri, original name, video flag, id.
private fun flattenMedia(saverScope: SaverScope, list: SnapshotStateList<PickedMedia>): List<String> =
    list.flatMap { listOf(it.uri.toString(), it.originalName, it.isVideo.toString(), it.id.toString()) }

/**
 * Reads the flat list four strings at a time, in the order flattenMedia writes them; for example,
 * eight strings become two PickedMedia. A short last chunk would fail on indexing, and an id that
 * is not a UUID would make UUID.fromString throw.
 */
private fun restoreMedia(flat: List<String>): SnapshotStateList<PickedMedia> =
    mutableStateListOf<PickedMedia>().apply {
        addAll(
            flat.chunked(4).map {
                PickedMedia(
                    uri = Uri.parse(it[0]),
                    originalName = it[1],
                    isVideo = it[2].toBoolean(),
                    id = UUID.fromString(it[3]),
                )
            },
        )
    }

private fun newMediaList(): SnapshotStateList<PickedMedia> =
    mutableStateListOf()

private fun newFalseFlagState(): MutableState<Boolean> =
    mutableStateOf(false)

private fun isFlagA(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFlagA(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isFlagB(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFlagB(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isSubmitting(state: MutableState<Boolean>): Boolean =
    state.value

private fun setSubmitting(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun activeDeliveryIdValue(state: MutableState<UUID?>): UUID? =
    state.value

private fun errorMessageValue(state: MutableState<String?>): String? =
    state.value

private fun isQueuedOffline(state: MutableState<Boolean>): Boolean =
    state.value

private fun setQueuedOffline(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Adds picked items only up to the free room under limit; with limit 5, three items present and
 * four picked, it adds the first two. If the list already holds more than limit, maxOf clamps the
 * count to 0, so nothing is added and nothing is removed.
 */
private fun addUpTo(list: SnapshotStateList<PickedMedia>, limit: Int, picked: List<PickedMedia>) {
    list.addAll(picked.take(maxOf(0, limit - list.size)))
}

private val noOp: () -> Unit = {}

private fun submit(
    scope: CoroutineScope,
    list: SnapshotStateList<PickedMedia>,
    profile: FeedUserProfile?,
    profilePhone: String?,
    model: AppModel,
    ref: String?,
    controller: NavHostController,
    activeDeliveryId: MutableState<UUID?>,
    submitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    phone: MutableState<String>,
    message: MutableState<String>,
    selectedTags: MutableState<Set<String>>,
    queuedOffline: MutableState<Boolean>,
) {
    // Every step runs inside one launched coroutine, so the caller returns at once, and the shared
    // states change as the steps run.
    scope.launch {
        // One id for the whole batch.
        val deliveryId = UUID.randomUUID()
        setActiveDeliveryId(activeDeliveryId, deliveryId)
        setSubmitting(submitting, true)
        setErrorMessage(errorMessage, null)
        try {
            // Catch unsupported files before anything is queued.
            val unsupported = list.firstOrNull {
                it.originalName.substringAfterLast('.', "")
                    .lowercase() !in MediaImporter.supported
            }
            if (unsupported != null) {
                setErrorMessage(
                    errorMessage,
                    "“${unsupported.originalName}” is not a supported file type.",
                )
                // Leaving here still runs the finally block, so submitting and the active delivery
                // id are reset on this path too.
                return@launch
            }
            // Name/email come from the profile; the profile's phone number
            // beats the form field.
            val fields = FormFields(
                name = profile?.name?.trim()?.ifEmpty { null },
                email = profile?.email?.ifEmpty { null },
                phone = profilePhone ?: phoneValue(phone).trim().ifEmpty { null },
                message = messageValue(message).trim().ifEmpty { null },
                tags = selectedTagsValue(selectedTags).toList(),
            )
            // Online, leave the form; offline, show that the submission was queued.
            model.submit(ref, fields, list.toList(), deliveryId)
            if (model.isOnline()) controller.popBackStack()
            else setQueuedOffline(queuedOffline, true)
        } catch (e: Exception) {
            // Any exception from the check, from building the fields or from model.submit becomes
            // a user-facing error, and the screen stays open.
            setErrorMessage(errorMessage, "Couldn't save the submission: ${e.message ?: e}")
        } finally {
            setSubmitting(submitting, false)
            setActiveDeliveryId(activeDeliveryId, null)
        }
    }
}

/**
 * Shows the title, a Cancel button that pops the back stack, and the submit actions, all sharing
 * the same state objects as submit. Cancel is disabled while the submitting flag is true, so the
 * screen cannot be left mid-submit from this button. The cancel lambda is remembered per
 * controller, so it is rebuilt only when the controller changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun uploadTopBar(
    controller: NavHostController,
    submitting: MutableState<Boolean>,
    scope: CoroutineScope,
    list: SnapshotStateList<PickedMedia>,
    profile: FeedUserProfile?,
    profilePhone: String?,
    activeDeliveryId: MutableState<UUID?>,
    errorMessage: MutableState<String?>,
    phone: MutableState<String>,
    model: AppModel,
    ref: String?,
    canSubmit: Boolean,
    message: MutableState<String>,
    selectedTags: MutableState<Set<String>>,
    queuedOffline: MutableState<Boolean>,
) {
    CenterAlignedTopAppBar(
        title = {
            Text(
                stringResource(R.string.upload_title),
                color = LuupsColors.text,
                fontWeight = FontWeight.SemiBold,
                fontSize = 17.sp,
            )
        },
        navigationIcon = {
            val onCancel = remember(controller) { { controller.popBackStack(); Unit } }
            TextButton(
                onClick = onCancel,
                enabled = !isSubmitting(submitting),
                colors = ButtonDefaults.textButtonColors(contentColor = LuupsColors.accent),
            ) { Text(stringResource(R.string.action_cancel)) }
        },
        actions = {
            uploadActions(scope, list, profile, profilePhone, activeDeliveryId, errorMessage, phone, model, ref, controller, canSubmit, message, submitting, selectedTags, queuedOffline)
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = LuupsColors.background,
            titleContentColor = LuupsColors.text,
        ),
    )
}
