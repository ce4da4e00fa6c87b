/*
 * Shows submission terms in a full-height modal bottom sheet and reports whether the user agreed,
 * storing no acceptance itself. Every way out ends in onDismiss: the Done button, a swipe or
 * outside tap, and the agree button, which calls onAccept first. The layout is a header, an
 * optional update line, a scrolling body that takes the leftover height and a footer pinned at the
 * bottom.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsPrimaryButton
import app.creator.luups.ui.components.LuupsSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubmissionTermsSheet(
    termsText: String,
    updatedLabel: String? = null,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded stop opens the sheet straight to full height, so the terms
    // and footer show without a second drag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A swipe down or a tap outside reaches onDismiss only, so closing this way never counts as
    // acceptance.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = LuupsColors.background,
    ) {
        Column(Modifier.fillMaxSize()) {
            // Aligning both children in one full-width Box centres the title on the whole row, not
            // on the space left beside the Done button.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = LuupsSpacing.screen),
            ) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterStart),
                    colors = ButtonDefaults.textButtonColors(contentColor = LuupsColors.accent),
                ) { Text("Done") }
                Text(
                    "Submission terms",
                    color = LuupsColors.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // When updatedLabel is null the line is left out entirely.
            if (updatedLabel != null) {
                Text(
                    text = "Terms last updated $updatedLabel",
                    color = LuupsColors.muted,
                    fontSize = 12.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp),
                )
            }

            // weight(1f) gives this column all height the header and footer don't use, so only the
            // terms scroll and the footer stays pinned; verticalScroll comes before padding, so
            // the padding scrolls with the text.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(LuupsSpacing.screen),
            ) {
                Text(termsText, color = LuupsColors.text, fontSize = 16.sp)
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .background(LuupsColors.surface)
                    .padding(LuupsSpacing.screen),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Read and accept the terms before sending your files.",
                    color = LuupsColors.muted,
                    fontSize = 13.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                // Each tap calls onAccept before onDismiss, so the caller records agreement before
                // it hears the sheet is closing.
                LuupsPrimaryButton(
                    title = "I agree",
                    onClick = { onAccept(); onDismiss() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
