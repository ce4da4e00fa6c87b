/*
 * Renders an upload screen for the project found by ref. The project's settings decide which
 * contact fields are required, how many media files may be attached and which terms apply.
 * The top bar's send action passes the form to submit, whose delivery id lets the progress modal
 * follow that entry in the model's queue; FormContent lays out the sections. Phone, description,
 * options, media and the terms tick survive
 * configuration changes through rememberSaveable, while dialog flags, upload status, the error and
 * the active id use plain remember and are lost on recreation. Name and email are never held
 * locally: they are read from the model's feed profile.
 */
package app.creator.luups.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.creator.luups.AppModel
import app.creator.luups.PickedMedia
import app.creator.luups.R
import app.creator.luups.models.FeedUserProfile
import app.creator.luups.queue.FormFields
import app.creator.luups.queue.MediaImporter
import app.creator.luups.queue.PendingDelivery
import app.creator.luups.ui.components.CachedAsyncImage
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSpacing
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Form for uploading media to a saved project, with contact fields, terms consent,
// a progress modal while uploading and a leave dialog.
@Composable
fun UploadFormView(model: AppModel, nav: NavHostController, ref: String) {
    val scope = rememberCoroutineScope()
    val phoneInput = rememberSaveable { mutableStateOf("") }
    val description = rememberSaveable { mutableStateOf("") }
    // A Set is stored through a listSaver as a list of strings and rebuilt with toSet, so the
    // saved form holds no duplicates.
    val selectedOptions = rememberSaveable(
        stateSaver = listSaver<Set<String>, String>(
            save = { it.toList() },
            restore = { it.toSet() }
        )
    ) { mutableStateOf(emptySet()) }
    // Restoring through restoreMedia keeps a snapshot list, so additions and removals after a
    // configuration change still trigger recomposition.
    val selectedMedia = rememberSaveable(
        saver = listSaver<SnapshotStateList<PickedMedia>, String>(
            save = { flattenMedia(this, it) },
            restore = { restoreMedia(it) }
        )
    ) { newMediaList() }
    val acceptedTerms = rememberSaveable { mutableStateOf(false) }
    val showTermsSheet = remember { mutableStateOf(false) }
    // Becomes true when submit is tapped. It then disables the upload action, swallows Back and
    // shows the progress modal.
    val uploading = remember { mutableStateOf(false) }
    // Id of the queued delivery whose progress the modal follows.
    val activePendingId = remember { mutableStateOf<UUID?>(null) }
    // Cleared at the start of every submit and shown under the form while non-null.
    val uploadError = remember { mutableStateOf<String?>(null) }
    // Set by submit when the delivery was queued while offline.
    val queuedOffline = remember { mutableStateOf(false) }
    var exitPrompt by remember { mutableStateOf(false) }

    // The project may be null. Every value derived from it then falls back: five files, no
    // required fields and the fallback terms with "the project owner".
    val project = model.project(ref)
    val info = project?.info
    val settings = info?.settings
    val maxFiles = settings?.maxFiles ?: 5
    val feedProfile = model.feedProfile
    // Phone already on the profile, trimmed; null when blank.
    val profilePhone = feedProfile?.phone?.trim()?.takeIf { it.isNotEmpty() }
    // A phone field is needed only when a phone is required and the profile has none. For example,
    // requirePhone true with a profile phone of "  " trims to empty, becomes null, and the field
    // is shown.
    val phoneMissing = settings?.requirePhone == true && profilePhone == null
    val formDescription = settings?.formDescription?.trim()?.takeIf { it.isNotEmpty() }
    // An empty project text counts as absent. The fallback text gets the customer's name, or a
    // generic phrase, put in place of its placeholder.
    val termsText = info?.terms?.text?.takeIf { it.isNotEmpty() }
        ?: SubmissionTerms.fallbackText.replace("{customer_name}", info?.customer?.name ?: "the project owner")
    // A fixed default is shown when the project gives no update text.
    val termsUpdated = info?.terms?.updated ?: SubmissionTerms.fallbackUpdatedLabel
    val customerId = info?.customer?.uniqueId
    val termsVersion = info?.terms?.version
    // A stored consent counts only for a signed-in feed user and the current terms version.
    val consent = if (model.feedUserEmail != null && customerId != null && termsVersion != null) {
        model.consentForCustomer(customerId)?.takeIf { it.termsVersion == termsVersion }
    } else {
        null
    }
    val consentRemembered = consent != null
    // The name saved with the consent wins over the project's current customer name.
    val consentCustomerName = consent?.customerName ?: info?.customer?.name
    val acceptedAtText = consent?.acceptedAt?.let { formatConsentDate(it) }
    // Name is checked after trimming, phone accepts either the profile value or typed input, and
    // email only has to be non-empty. For example, requireName true with a profile name of " "
    // blocks submit even when media and terms are set.
    val canSubmit = acceptedTerms.value && selectedMedia.isNotEmpty() &&
        (settings?.requireName != true || !feedProfile?.name?.trim().isNullOrEmpty()) &&
        (settings?.requireEmail != true || !feedProfile?.email.isNullOrEmpty()) &&
        (settings?.requirePhone != true || profilePhone != null || phoneInput.value.trim().isNotEmpty())

    val accept = settings?.acceptFilter
    // Passed to the picker as its limit. For example, maxFiles 5 with 2 attached gives 3.
    val remainingSlots = maxFiles - selectedMedia.size

    // Picked media fill the free slots up to the project's file limit.
    val pickMedia = rememberMediaPickerLauncher(
        filter = accept,
        selectionLimit = remainingSlots,
        onPicked = { picked -> addUpTo(selectedMedia, maxFiles, picked) }
    )

    // A consent already on record for these terms ticks the checkbox.
    LaunchedEffect(consentRemembered) {
        // The effect reruns only when consentRemembered changes. It only ever ticks the box and
        // never unticks it.
        if (consentRemembered) acceptedTerms.value = true
    }

    // While the progress modal is up, Back is swallowed.
    BackHandler(enabled = uploading.value) { }
    BackHandler(enabled = !uploading.value) {
        if (selectedMedia.isNotEmpty()) {
            // Attached media would be lost, so leaving goes through the
            // confirmation dialog instead.
            exitPrompt = true
        } else {
            nav.popBackStack()
        }
    }

    // A Box holds the Scaffold so the progress modal can draw over the whole form.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                // The send action hands the form to submit; the progress modal follows the entry.
                uploadTopBar(
                    nav, uploading, scope, selectedMedia, feedProfile, profilePhone, activePendingId, uploadError,
                    phoneInput, model, ref, canSubmit, description, selectedOptions, queuedOffline,
                )
            },
            content = { innerPadding ->
                FormContent(
                    needsPhone = phoneMissing,
                    settings = settings,
                    accepted = consentRemembered,
                    acceptedDate = acceptedAtText,
                    termsUpdated = termsUpdated,
                    project = project,
                    brand = info?.customer?.name ?: "Luups",
                    subtitle = formDescription,
                    list = selectedMedia,
                    onPick = pickMedia,
                    maxFiles = maxFiles,
                    profile = feedProfile,
                    model = model,
                    profilePhone = profilePhone,
                    phone = phoneInput,
                    message = description,
                    tags = selectedOptions,
                    agreed = acceptedTerms,
                    termsSheetVisible = showTermsSheet,
                    termsLabel = consentCustomerName,
                    errorState = uploadError,
                    padding = innerPadding,
                )
            },
            containerColor = LuupsColors.background
        )

        // Queued delivery backing the progress modal, if any.
        val activeDelivery = activePendingId.value?.let { id -> model.queue.firstOrNull { it.id == id } }

        // activeDelivery and the progress entry are each null when the id is unset or absent from
        // the queue or the progress map. The modal receives them as they are, along with the
        // model's online flag.
        if (uploading.value) {
            UploadProgressModal(
                activeDelivery,
                activePendingId.value?.let { model.uploadProgress[it] },
                model.isOnline
            )
        }
    }

    if (showTermsSheet.value) {
        // Accepting ticks the box at once. When a customer id is known, it also records the
        // acceptance in a coroutine on the screen's scope. Only onDismiss hides the sheet.
        SubmissionTermsSheet(
            termsText = termsText,
            updatedLabel = termsUpdated,
            onAccept = {
                acceptedTerms.value = true
                if (customerId != null) {
                    scope.launch { recordCustomerConsent(model, customerId) }
                }
            },
            onDismiss = { showTermsSheet.value = false }
        )
    }

    if (exitPrompt) {
        // Confirming clears the prompt and pops the back stack; dismissing it only clears the
        // prompt, so the form and its media stay.
        AlertDialog(
            onDismissRequest = { exitPrompt = false },
            title = { Text("Leave the form?") },
            text = { Text("You haven't uploaded yet if you step out now. Close the form anyway?") },
            confirmButton = {
                TextButton(onClick = {
                    exitPrompt = false
                    nav.popBackStack()
                }) { Text("Close Form") }
            },
            containerColor = LuupsColors.surface,
            titleContentColor = LuupsColors.text,
            textContentColor = LuupsColors.muted
        )
    }

    if (isQueuedOffline(queuedOffline)) {
        // Submit queued the delivery while offline: OK leaves for the project, dismissing stays
        // on the emptied form.
        AlertDialog(
            onDismissRequest = { dismiss(queuedOffline) },
            title = { Text("Submission queued") },
            text = { Text("You're offline. Your submission is queued and will send automatically once you're back online.") },
            confirmButton = {
                TextButton(onClick = { dismissAndGoBack(nav, queuedOffline) }) { Text("OK") }
            },
            containerColor = LuupsColors.surface,
            titleContentColor = LuupsColors.text,
            textContentColor = LuupsColors.muted
        )
    }
}

/**
 * Semi-transparent black, private to this file.
 */
private val ScrimColor = Color(0x47000000)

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

private fun setFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFlagB(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSubmitting(state: MutableState<Boolean>): Boolean =
    state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun activeDeliveryIdValue(state: MutableState<UUID?>): UUID? =
    state.value

private fun setActiveDeliveryId(state: MutableState<UUID?>, id: UUID?) {
    state.value = id
}

private fun setErrorMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun errorMessageValue(state: MutableState<String?>): String? =
    state.value

private fun isQueuedOffline(state: MutableState<Boolean>): Boolean =
    state.value

private fun setQueuedOffline(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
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
    ref: String,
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
                senderName = profile?.name?.trim()?.ifEmpty { null },
                senderEmail = profile?.email?.ifEmpty { null },
                senderPhone = profilePhone ?: phoneValue(phone).trim().ifEmpty { null },
                message = messageValue(message).trim().ifEmpty { null },
                tags = selectedTagsValue(selectedTags).toList(),
            )
            // Online, leave the form; offline, empty it and show that the submission was queued,
            // so the same files can't be queued twice.
            model.submit(ref, fields, list.toList(), deliveryId)
            if (model.isOnline) {
                controller.popBackStack()
            } else {
                list.clear()
                setQueuedOffline(queuedOffline, true)
            }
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
    ref: String,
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
            submitAction(scope, list, profile, profilePhone, activeDeliveryId, errorMessage, phone, model, ref, controller, canSubmit, message, submitting, selectedTags, queuedOffline)
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = LuupsColors.background,
            titleContentColor = LuupsColors.text,
        ),
    )
}

/*
 * Composables that build an upload form screen: a top-bar send button and a scrolling column of
 * labelled sections. The same MutableState holders (phone, message, tags, errorState) go both to
 * FormContent, whose sections read and edit them, and to submitAction, which passes them to
 * submit. The button therefore sends whatever the form currently holds.
 * FormContent fixes the section order and shows or hides sections from its flags and project
 * settings.
 */

// Top bar action: sends the upload when online, otherwise queues it.
@Composable
fun RowScope.submitAction(
    scope: CoroutineScope,
    list: SnapshotStateList<PickedMedia>,
    profile: FeedUserProfile?,
    profilePhone: String?,
    activeDeliveryId: MutableState<UUID?>,
    errorState: MutableState<String?>,
    phone: MutableState<String>,
    model: AppModel,
    ref: String,
    controller: NavHostController,
    canSubmit: Boolean,
    message: MutableState<String>,
    submitting: MutableState<Boolean>,
    tags: MutableState<Set<String>>,
    queuedOffline: MutableState<Boolean>,
) {
    // The button is disabled whenever submitting.value is true, so repeat taps are blocked for as
    // long as that flag stays set. On click, every state holder is forwarded unchanged to submit.
    TextButton(
        onClick = {
            submit(
                scope, list, profile, profilePhone, model, ref, controller,
                activeDeliveryId, submitting, errorState, phone, message, tags, queuedOffline,
            )
        },
        enabled = canSubmit && !submitting.value,
        colors = ButtonDefaults.textButtonColors(contentColor = LuupsColors.accent),
    ) {
        Text(if (model.isOnline) "Send" else "Queue")
    }
}

@Composable
fun FormContent(
    needsPhone: Boolean,
    settings: app.creator.luups.models.ProjectInfo.Settings?,
    accepted: Boolean,
    acceptedDate: String?,
    termsUpdated: String,
    project: app.creator.luups.models.SavedProject?,
    brand: String,
    subtitle: String?,
    list: SnapshotStateList<PickedMedia>,
    onPick: () -> Unit,
    maxFiles: Int,
    profile: FeedUserProfile?,
    model: AppModel,
    profilePhone: String?,
    phone: MutableState<String>,
    message: MutableState<String>,
    tags: MutableState<Set<String>>,
    agreed: MutableState<Boolean>,
    termsSheetVisible: MutableState<Boolean>,
    termsLabel: String?,
    errorState: MutableState<String?>,
    padding: PaddingValues,
) {
    // The outer PaddingValues is applied before fillMaxSize and verticalScroll, so the content
    // stays clear of the surrounding bars. LuupsSpacing.screen is applied after the scroll, so
    // that inset moves with the content.
    Column(
        Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(LuupsSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FormSection(null, null) {
            titleSection(settings, project, brand, subtitle)
        }
        FormSection("Media", null) {
            mediaSection(list, onPick, maxFiles)
        }
        FormSection(
            "Submitting as",
            "Your details come from your Luups profile. Edit them under “Me”.",
        ) {
            profileRow(profile, model, profilePhone)
        }
        // Only the section is hidden when needsPhone is false; the phone state is still passed to
        // submit.
        if (needsPhone) {
            FormSection("Phone", "This project needs a phone number.") {
                phoneField(phone)
            }
        }
        FormSection("Message", null) {
            TextFieldSection(message)
        }
        // A null settings or a null tag list both become an empty list, which hides the Tags
        // section.
        val projectTags = settings?.tags ?: emptyList()
        if (projectTags.isNotEmpty()) {
            FormSection("Tags", null) {
                OptionsSection(projectTags, tags)
            }
        }
        FormSection(
            null,
            when {
                // The acceptance date shows only when accepted is true and a date exists; accepted
                // with a null date falls back to the terms-updated text.
                accepted && acceptedDate != null -> "Accepted $acceptedDate"
                else -> "Terms last updated $termsUpdated"
            },
        ) {
            ConsentSection(termsSheetVisible, agreed, accepted, termsLabel)
        }
        // The error section exists only while errorState holds a non-null message, so setting it
        // to null removes the section on recomposition.
        errorState.value?.let { message ->
            FormSection(null, null) {
                ErrorLine(message)
            }
        }
        // spacedBy also places a 16.dp gap before this spacer, leaving 28.dp of space below the
        // last section.
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
fun ColumnScope.titleSection(
    settings: app.creator.luups.models.ProjectInfo.Settings?,
    project: app.creator.luups.models.SavedProject?,
    brand: String,
    subtitle: String?,
) {
    // The title falls back in order: formTitle, then the project's displayTitle, then brand. For
    // example, with no settings and no project, it shows brand.
    Text(
        text = settings?.formTitle ?: project?.displayTitle ?: brand,
        color = LuupsColors.text,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // A null subtitle adds no line, but an empty string still produces a Text.
    if (subtitle != null) {
        Text(
            text = subtitle,
            color = LuupsColors.muted,
            fontSize = 15.sp,
        )
    }
}

/*
 * Renders three form sections (a description field, a multi-select option list and a consent row)
 * into the caller's Column. None of them keeps its own state: each reads and writes MutableState
 * objects the caller owns, so the caller holds the form data and decides what happens next. The
 * consent row only raises a visibility flag. Its checkbox and labels are driven by values set
 * elsewhere.
 */

/** Multi-line text field showing three to six lines. */
@Composable
fun ColumnScope.TextFieldSection(text: MutableState<String>) {
    // Reading the state during composition makes the field redraw whenever the caller's value
    // changes, not only when the user types.
    val value = text.value
    OutlinedTextField(
        value = value,
        onValueChange = { text.value = it },
        placeholder = { Text("Description") },
        singleLine = false,
        maxLines = 6,
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = LuupsColors.text,
            unfocusedTextColor = LuupsColors.text,
            cursorColor = LuupsColors.accent,
            focusedBorderColor = LuupsColors.accent,
            unfocusedBorderColor = LuupsColors.muted.copy(alpha = 0.4f),
        ),
    )
}

/** Multi-select list; tapping a row toggles its option. */
@Composable
fun ColumnScope.OptionsSection(options: List<String>, selections: MutableState<Set<String>>) {
    // Rows follow list order. Because selections are stored by string, duplicate options share one
    // entry: with ["A", "A"], tapping either row toggles both checkmarks.
    options.forEach { option ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Read the current selection at click time.
                    selections.value = if (option in selections.value) selections.value - option else selections.value + option
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes up the remaining width, which pushes the checkmark to the row's
            // right edge.
            Text(
                text = option,
                color = LuupsColors.text,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
            )
            // Minus and plus build a new Set, so assigning it changes the state and this check
            // re-runs, showing the checkmark only for members.
            if (option in selections.value) {
                Icon(
                    imageVector = LuupsIcon.check,
                    tint = LuupsColors.accent,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/** Consent row; tapping it opens the submission terms. */
@Composable
fun ColumnScope.ConsentSection(
    consentSheetVisible: MutableState<Boolean>,
    termsChecked: MutableState<Boolean>,
    accepted: Boolean,
    savedFor: String?,
) {
    // A tap only sets the sheet flag to true. This row never changes termsChecked or hides the
    // sheet.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { consentSheetVisible.value = true },
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The box follows termsChecked, not accepted, so it can show unchecked while the label
        // says the terms were accepted.
        Icon(
            imageVector = if (termsChecked.value) LuupsIcon.checkSquare else LuupsIcon.square,
            tint = if (termsChecked.value) LuupsColors.accent else LuupsColors.muted,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The wording depends only on accepted.
            Text(
                text = if (accepted) "Submission terms accepted (tap to view)" else "I accept Luups' submission terms (opens on tap)",
                color = LuupsColors.text,
                fontSize = 15.sp,
            )
            // Both conditions are required. When accepted is true and savedFor is null, only the
            // label above is shown.
            if (accepted && savedFor != null) {
                Text(
                    text = "Saved for $savedFor — you won't be asked again.",
                    color = LuupsColors.muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/*
 * Supplies building blocks for a Compose form screen: rounded sections with optional caption text,
 * an error line, a Cancel button that navigates back, and a 40 dp author avatar. Beside them,
 * plain helpers write a caller-owned MutableState<Boolean> flag, pop the navigation back stack, or
 * start a feedback submission on a caller-supplied coroutine scope. None of these pieces hold
 * state of their own, since the flag, the model and the NavHostController always come from the
 * caller.
 */

/**
 * Takes its color from the current MaterialTheme's error role rather than a fixed color.
 */
@Composable
private fun ErrorLine(message: String) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        fontSize = 15.sp,
    )
}

/**
 * Sets the flag first, then reads the model's stored email, and starts the coroutine only when
 * both message and email are non-null. model.submitFeedback runs on the given scope, so this
 * function returns before that call finishes.
 */
private fun submitFeedback(message: String?, model: AppModel, scope: CoroutineScope, submitting: MutableState<Boolean>) {
    submitting.value = true
    val email = model.feedUserEmail
    if (message == null || email == null) return
    scope.launch {
        model.submitFeedback(message, email)
    }
}

private fun dismiss(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Does what dismiss does, then pops the back stack through the controller.
 */
private fun dismissAndGoBack(nav: NavHostController, state: MutableState<Boolean>) {
    state.value = false
    nav.popBackStack()
}

@Composable
private fun BackButton(nav: NavHostController, submitting: MutableState<Boolean>) {
    // remember keyed on nav keeps the same click lambda across recompositions until a different
    // controller is passed in. The lambda clears the flag, then pops the back stack.
    TextButton(
        onClick = remember(nav) {
            {
                submitting.value = false
                nav.popBackStack()
            }
        },
        colors = ButtonDefaults.textButtonColors(
            contentColor = LuupsColors.accent,
        ),
    ) {
        Icon(
            imageVector = LuupsIcon.chevronLeft,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        // The zero-height spacer adds only a 2 dp horizontal gap between the chevron and the
        // label.
        Spacer(modifier = Modifier.size(width = 2.dp, height = 0.dp))
        Text(text = "Cancel", fontSize = 17.sp)
    }
}

/** One clean rounded section: optional header, content rows, optional footnote. */
@Composable
private fun FormSection(
    header: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The header is shown uppercased with slight letter spacing, and a null header is skipped
        // entirely.
        if (header != null) {
            Text(
                text = header.uppercase(),
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                color = LuupsColors.muted,
                fontSize = 12.sp,
                letterSpacing = 0.6.sp,
            )
        }
        // clip comes before background so the surface fill follows the rounded corners. Padding
        // after background keeps the 14 dp by 12 dp inset inside the filled card, and rows are
        // spaced 10 dp apart.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(LuupsRadius.card))
                .background(LuupsColors.surface)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
        if (footer != null) {
            Text(
                text = footer,
                modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                color = LuupsColors.muted,
                fontSize = 12.sp,
            )
        }
    }
}

/** Author avatar with a tinted silhouette fallback when there's no URL. */
@Composable
internal fun IdentityAvatar(avatarUrl: String?) {
    if (avatarUrl != null) {
        CachedAsyncImage(
            url = avatarUrl,
            contentDescription = "Avatar",
            modifier = Modifier.size(40.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The fallback matches the image branch's 40 dp circle, so the surrounding layout keeps
        // the same size either way. The accent color at 15% alpha fills it behind an 18 dp accent
        // icon.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(LuupsColors.accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = LuupsIcon.user,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LuupsColors.accent,
            )
        }
    }
}

/*
 * Shows a full-screen modal that reports the upload state of a pending delivery, and formats a
 * stored consent timestamp for display. Title, message and progress fraction are each worked out
 * separately from the same inputs. Being offline overrides everything, a null delivery means files
 * are still being copied into the queue, and otherwise the delivery's state picks each value. A
 * tap-swallowing scrim covers the screen behind a card with a spinner, two texts and a progress
 * bar.
 */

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
    Box(
        // Consumes taps so the form behind the scrim stays inert.
        modifier = Modifier.fillMaxSize().background(ScrimColor).clickable(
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
