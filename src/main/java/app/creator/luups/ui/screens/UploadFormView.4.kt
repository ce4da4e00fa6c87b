/*
 * Renders three form sections (a description field, a multi-select option list and a consent row)
 * into the caller's Column. None of them keeps its own state: each reads and writes MutableState
 * objects the caller owns, so the caller holds the form data and decides what happens next. The
 * consent row only raises a visibility flag. Its checkbox and labels are driven by values set
 * elsewhere.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon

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
