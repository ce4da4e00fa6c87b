/*
 * Renders an upload screen for the project found by ref. The project's settings decide which
 * contact fields are required, how many media files may be attached and which terms apply.
 * Submitting passes the form to launchSubmission, whose returned id lets the progress modal follow
 * that entry in the model's queue. Phone, description, options, media and the terms tick survive
 * configuration changes through rememberSaveable, while dialog flags, upload status, the error and
 * the active id use plain remember and are lost on recreation. Name and email are never held
 * locally: they are read from and written to the model's feed profile.
 */
package app.creator.luups.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.creator.luups.AppModel
import app.creator.luups.models.FeedUserProfile
import app.creator.luups.ui.components.LuupsColors
import kotlinx.coroutines.launch
import java.util.UUID

// Form for uploading media to a saved project, with contact fields, terms consent,
// a progress modal while uploading and a leave dialog.
@Composable
fun UploadFormView(model: AppModel, nav: NavHostController, ref: String) {
    val scope = rememberCoroutineScope()
    var phoneInput by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // A Set is stored through a listSaver as a list of strings and rebuilt with toSet, so the
    // saved form holds no duplicates.
    var selectedOptions by rememberSaveable(
        stateSaver = listSaver<Set<String>, String>(
            save = { it.toList() },
            restore = { it.toSet() }
        )
    ) { mutableStateOf(emptySet()) }
    // Restoring with toMutableStateList keeps a snapshot list, so additions and removals after a
    // configuration change still trigger recomposition.
    val selectedMedia = rememberSaveable(
        saver = listSaver<SnapshotStateList<Uri>, Uri>(
            save = { it.toList() },
            restore = { it.toMutableStateList() }
        )
    ) { mutableStateListOf() }
    var acceptedTerms by rememberSaveable { mutableStateOf(false) }
    var showTermsSheet by remember { mutableStateOf(false) }
    // Becomes true when submit is tapped. It then disables the upload action, swallows Back and
    // shows the progress modal.
    var uploading by remember { mutableStateOf(false) }
    // Id of the queued delivery whose progress the modal follows.
    var activePendingId by remember { mutableStateOf<UUID?>(null) }
    // Cleared at the start of every submit and shown under the form while non-null.
    var uploadError by remember { mutableStateOf<String?>(null) }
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
    val termsUpdated = info?.terms?.updated ?: "09.12.2024"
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
    val canSubmit = acceptedTerms && selectedMedia.isNotEmpty() &&
        (settings?.requireName != true || !feedProfile?.name?.trim().isNullOrEmpty()) &&
        (settings?.requireEmail != true || !feedProfile?.email.isNullOrEmpty()) &&
        (settings?.requirePhone != true || profilePhone != null || phoneInput.trim().isNotEmpty())

    val accept = settings?.acceptFilter
    // Passed to the picker as its limit. For example, maxFiles 5 with 2 attached gives 3.
    val remainingSlots = maxFiles - selectedMedia.size

    // Picked media fill the free slots up to the project's file limit.
    val pickMedia = rememberMediaPickerLauncher(
        filter = accept,
        maxFiles = remainingSlots,
        onPicked = { picked ->
            val remaining = maxFiles - selectedMedia.size
            selectedMedia.addAll(picked.take(remaining))
        }
    )

    // A consent already on record for these terms ticks the checkbox.
    LaunchedEffect(consentRemembered) {
        // The effect reruns only when consentRemembered changes. It only ever ticks the box and
        // never unticks it.
        if (consentRemembered) acceptedTerms = true
    }

    // While the progress modal is up, Back is swallowed.
    BackHandler(enabled = uploading) { }

    // A Box holds the Scaffold so the progress modal can draw over the whole form.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                CamToolbar(
                    onBack = {
                        if (selectedMedia.isNotEmpty()) {
                            // Attached media would be lost, so leaving goes through the
                            // confirmation dialog instead.
                            exitPrompt = true
                        } else {
                            nav.popBackStack()
                        }
                    },
                    title = "Upload Submission",
                    uploadEnabled = canSubmit && !uploading,
                    onUpload = {
                        // The entry goes onto the delivery queue; the progress modal follows it.
                        uploadError = null
                        uploading = true
                        activePendingId = scope.launchSubmission(
                            model = model,
                            projectRef = ref,
                            fields = SubmissionFields(
                                description = description,
                                name = feedProfile?.name,
                                email = feedProfile?.email,
                                phone = profilePhone ?: phoneInput.trim(),
                                options = selectedOptions
                            ),
                            media = selectedMedia.toList()
                        )
                    }
                )
            },
            content = { innerPadding ->
                Column(
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Receives the project as is, including null.
                    ProjectCard(project = project)

                    // Name and email write through to the one global feed profile.
                    if (settings?.requireName == true) {
                        // Each keystroke copies the current profile, or a fresh FeedUserProfile
                        // when none exists, with only the name replaced.
                        FeedUserField(
                            value = feedProfile?.name.orEmpty(),
                            onValueChange = { name ->
                                model.setFeedProfile((feedProfile ?: FeedUserProfile()).copy(name = name))
                            },
                            label = "Name",
                            required = true
                        )
                    }
                    if (settings?.requireEmail == true) {
                        FeedUserField(
                            value = feedProfile?.email.orEmpty(),
                            onValueChange = { email ->
                                model.setFeedProfile((feedProfile ?: FeedUserProfile()).copy(email = email))
                            },
                            label = "Email",
                            required = true,
                            keyboardType = KeyboardType.Email
                        )
                    }
                    // Phone is asked for only when the project needs one and the profile has none.
                    if (phoneMissing) {
                        // Typed phone stays in local state and never reaches the profile. At
                        // submit the profile phone still takes precedence.
                        FeedUserField(
                            value = phoneInput,
                            onValueChange = { phoneInput = it },
                            label = "Phone number",
                            required = true,
                            keyboardType = KeyboardType.Phone
                        )
                    }

                    SubmissionDescriptionField(
                        description = description,
                        onDescriptionChange = { description = it },
                        hint = formDescription
                    )

                    // Disabled once the attached count reaches maxFiles.
                    AddMediaActions(
                        enabled = selectedMedia.size < maxFiles,
                        onPick = pickMedia
                    )

                    // Removal is by position in selectedMedia, so the strip's indices must match
                    // the list order.
                    AttachedMediaStrip(
                        entries = selectedMedia,
                        onRemove = { index -> selectedMedia.removeAt(index) }
                    )

                    // The box can still be unticked after a remembered consent ticked it, and
                    // canSubmit then turns false.
                    SubmissionTermsCheckbox(
                        checked = acceptedTerms,
                        onCheckedChange = { acceptedTerms = it },
                        updated = termsUpdated,
                        customerName = consentCustomerName,
                        onReadTerms = { showTermsSheet = true },
                        alreadyAccepted = consentRemembered,
                        acceptedAtText = acceptedAtText
                    )

                    // The message appears at the bottom of the scrolling column.
                    uploadError?.let {
                        Text(it, color = LuupsColors.muted, fontSize = 12.sp)
                    }
                }
            },
            containerColor = LuupsColors.background
        )

        // Queued delivery backing the progress modal, if any.
        val activeDelivery = activePendingId?.let { id -> model.queue.firstOrNull { it.id == id } }

        // activeDelivery and the progress entry are each null when the id is unset or absent from
        // the queue or the progress map. The modal receives them as they are, along with the
        // model's online flag.
        if (uploading) {
            UploadProgressModal(
                activeDelivery,
                activePendingId?.let { model.uploadProgress[it] },
                model.isOnline
            )
        }
    }

    if (showTermsSheet) {
        // Accepting ticks the box at once. When a customer id is known, it also records the
        // acceptance in a coroutine on the screen's scope. Only onDismiss hides the sheet.
        SubmissionTermsSheet(
            text = termsText,
            updated = termsUpdated,
            onAccept = {
                acceptedTerms = true
                if (customerId != null) {
                    scope.launch { model.acceptTerms(clientUniqueId = customerId) }
                }
            },
            onDismiss = { showTermsSheet = false }
        )
    }

    if (exitPrompt) {
        // Both dismissing the dialog and confirming it clear the prompt and pop the back stack, so
        // every way out of it leaves the form.
        AlertDialog(
            onDismissRequest = {
                exitPrompt = false
                nav.popBackStack()
            },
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
}

/**
 * Semi-transparent black, private to this file.
 */
private val ScrimColor = Color(0x47000000)
