/*
 * Composables that build an upload form screen: a top-bar send button and a scrolling column of
 * labelled sections. The same MutableState holders (phone, message, tags, agreed, submitting,
 * errorState) go both to FormContent, whose sections read and edit them, and to submitAction,
 * which passes them to submit. The button therefore sends whatever the form currently holds.
 * FormContent fixes the section order and shows or hides sections from its flags and project
 * settings.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.creator.luups.AppModel
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsSpacing

// Top bar action: sends the upload when online, otherwise queues it.
@Composable
fun RowScope.submitAction(
    scope: kotlinx.coroutines.CoroutineScope,
    list: SnapshotStateList<String>,
    profile: app.creator.luups.models.FeedUserProfile?,
    acceptedDate: String?,
    phone: MutableState<String>,
    message: MutableState<String>,
    tags: MutableState<Set<String>>,
    model: AppModel,
    termsUpdated: String,
    controller: NavHostController,
    canSubmit: Boolean,
    agreed: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    errorState: MutableState<String?>,
    uploadError: MutableState<String?>,
) {
    // The button is disabled whenever submitting.value is true, so repeat taps are blocked for as
    // long as that flag stays set. On click, every state holder is forwarded unchanged to submit.
    TextButton(
        onClick = {
            submit(
                scope, list, profile, acceptedDate, model, termsUpdated, controller,
                agreed, submitting, errorState, phone, message, tags, uploadError,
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
    list: SnapshotStateList<String>,
    onPick: () -> Unit,
    selected: Int,
    profile: app.creator.luups.models.FeedUserProfile?,
    model: AppModel,
    displayName: String,
    phone: MutableState<String>,
    message: MutableState<String>,
    tags: MutableState<Set<String>>,
    agreed: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    termsLabel: String,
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
            mediaSection(list, onPick, selected)
        }
        FormSection(
            "Submitting as",
            "Your details come from your Luups profile. Edit them under “Me”.",
        ) {
            submittingAsSection(profile, model, displayName)
        }
        // Only the section is hidden when needsPhone is false; the phone state is still passed to
        // submit.
        if (needsPhone) {
            FormSection("Phone", "This project needs a phone number.") {
                phoneSection(phone)
            }
        }
        FormSection("Message", null) {
            messageSection(message)
        }
        // A null settings or a null tag list both become an empty list, which hides the Tags
        // section.
        val projectTags = settings?.tags ?: emptyList()
        if (projectTags.isNotEmpty()) {
            FormSection("Tags", null) {
                tagsSection(projectTags, tags)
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
            termsSection(agreed, submitting, accepted, termsLabel)
        }
        // The error section exists only while errorState holds a non-null message, so setting it
        // to null removes the section on recomposition.
        errorState.value?.let { message ->
            FormSection(null, null) {
                errorSection(message)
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
