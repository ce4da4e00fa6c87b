/*
 * Splits a composite phone string into a selected country and the national digits, shows a
 * tappable country trigger next to a digits field, and rebuilds the composite on every edit or
 * country pick. A LaunchedEffect keyed on value re-derives both parts through PhoneCountry.parse,
 * but only when the incoming value differs from lastSynced. writeBack sets lastSynced before
 * calling onValueChange, so when the parent passes that value back, the field does not parse it
 * again. CountryPickerSheet is composed only while showPicker is true. It reports a choice through
 * onSelect, which updates country, writes back and closes the sheet.
 */
package app.creator.luups.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Country-aware phone field.
 * `value` is a single composite string of the dial code and the national
 * number, separated by a space.
 */
@Composable
fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Phone number",
) {
    // Starts at PhoneCountry.deviceDefault, and the effect below replaces it with whatever parse
    // returns for the first value.
    var country by remember { mutableStateOf(PhoneCountry.deviceDefault) }
    // Holds the text as typed, without the dial code, so it can keep spaces that the emitted
    // composite trims away.
    var national by remember { mutableStateOf("") }
    var showPicker by remember { mutableStateOf(false) }
    // Null at first, so the effect always parses the initial value, even an empty one.
    var lastSynced by remember { mutableStateOf<String?>(null) }

    // External value changes → re-derive the parts.
    LaunchedEffect(value) {
        // If the parent's echo of our own composite were parsed again, national would be replaced
        // by parse's reading of the trimmed string. What the user typed, such as a trailing space,
        // would change under the cursor.
        if (lastSynced != value) {
            val (c, n) = PhoneCountry.parse(value)
            country = c
            national = n
            lastSynced = value
        }
    }

    // Whitespace-only or empty input emits "" rather than a bare dial code. With dial code D and
    // national " 7700 900 ", the composite is "D 7700 900".
    fun writeBack() {
        val trimmed = national.trim()
        val composite = if (trimmed.isEmpty()) "" else "${country.dialCode} $trimmed"
        // Must come before onValueChange so the LaunchedEffect already sees the echoed value as
        // synced.
        lastSynced = composite
        onValueChange(composite)
    }

    // Edits pass through a filter that keeps only digits and spaces before writeBack runs. Pasting
    // "(555) 123-4567" stores "555 1234567".
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Country trigger.
        Row(
            modifier = Modifier.clickable { showPicker = true },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The enclosing row only sets showPicker, and the sheet further down reacts to that
            // flag.
            Text(country.flag, style = MaterialTheme.typography.bodyLarge)
            Text(country.dialCode, color = LuupsColors.text, style = MaterialTheme.typography.bodyLarge)
            Text("▾", color = LuupsColors.muted, style = MaterialTheme.typography.bodyLarge)
        }

        // Divider.
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(22.dp)
                .background(LuupsColors.muted.copy(alpha = 0.4f)),
        )

        // Digits-only input.
        BasicTextField(
            value = national,
            onValueChange = { v ->
                national = v.filter { it.isDigit() || it == ' ' }
                writeBack()
            },
            modifier = Modifier.weight(1f),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = LuupsColors.text),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            cursorBrush = SolidColor(LuupsColors.accent),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The label acts as a placeholder only while national is empty, and inner() is
                    // drawn after it so the cursor and text sit on top.
                    if (national.isEmpty()) {
                        Text(label, color = LuupsColors.muted, style = MaterialTheme.typography.bodyLarge)
                    }
                    inner()
                }
            },
        )
    }

    // Picking a country writes back at once, but with no digits entered the composite is still "",
    // so the parent does not learn the new country.
    if (showPicker) {
        CountryPickerSheet(
            selected = country,
            onSelect = { c ->
                country = c
                writeBack()
                showPicker = false
            },
            onDismiss = { showPicker = false },
        )
    }
}

/**
 * The sheet never changes the selection itself. It only calls onSelect or onDismiss, and the
 * caller hides it by clearing showPicker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CountryPickerSheet(
    selected: PhoneCountry,
    onSelect: (PhoneCountry) -> Unit,
    onDismiss: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Recomputed only when query changes. Name and iso are matched case-insensitively as
    // substrings, while dialCode is matched as-is, so "44" finds every code containing 44. A query
    // of only spaces is non-empty and is matched literally.
    val filtered = remember(query) {
        if (query.isEmpty()) PhoneCountry.all
        else {
            val q = query.lowercase()
            PhoneCountry.all.filter {
                it.name.lowercase().contains(q) || it.dialCode.contains(q) || it.iso.lowercase().contains(q)
            }
        }
    }

    // skipPartiallyExpanded makes the sheet open fully, so the search field and the list are
    // visible together.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = LuupsColors.background,
    ) {
        Column {
            // Header with Cancel + title.
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = LuupsSpacing.screen)) {
                // Cancel shares onDismiss with swipe and scrim dismissal, so every way out only
                // hides the sheet.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart)) {
                    Text("Cancel")
                }
                Text(
                    "Country code",
                    modifier = Modifier.align(Alignment.Center),
                    color = LuupsColors.text,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = LuupsSpacing.screen, vertical = 8.dp),
                textStyle = MaterialTheme.typography.labelLarge,
                placeholder = { Text("Search") },
                singleLine = true,
                shape = RoundedCornerShape(LuupsRadius.tile),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = LuupsColors.text,
                    unfocusedTextColor = LuupsColors.text,
                    focusedContainerColor = LuupsColors.surface,
                    unfocusedContainerColor = LuupsColors.surface,
                    cursorColor = LuupsColors.accent,
                    focusedBorderColor = LuupsColors.accent,
                    unfocusedBorderColor = LuupsColors.muted.copy(alpha = 0.4f),
                ),
            )
            // weight(1f) gives the list whatever height is left after the header and search field.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(LuupsSpacing.screen)
                    .clip(RoundedCornerShape(LuupsRadius.card))
                    .background(LuupsColors.surface),
            ) {
                // Keys must be unique in a LazyColumn, so each iso in PhoneCountry.all has to be
                // distinct or composition fails.
                items(filtered, key = { it.iso }) { c ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(c) }
                            .padding(horizontal = LuupsSpacing.screen, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(c.flag, style = MaterialTheme.typography.labelLarge)
                        Text(c.name, color = LuupsColors.text, style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.weight(1f))
                        Text(c.dialCode, color = LuupsColors.muted, style = MaterialTheme.typography.labelLarge)
                        // Compares by iso rather than by identity, so the check shows even when
                        // selected is a different instance from the list entry.
                        if (c.iso == selected.iso) {
                            Icon(LuupsIcon.check, contentDescription = null, modifier = Modifier.size(16.dp), tint = LuupsColors.accent)
                        }
                    }
                    // Uses the background color, so each divider reads as a gap in the
                    // surface-colored card. It is drawn after every row, including the last.
                    HorizontalDivider(color = LuupsColors.background)
                }
            }
        }
    }
}
