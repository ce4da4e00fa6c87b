/*
 * Renders the lock screen for a gated feed and picks one of three unlock paths from the gate kind.
 * GateView draws the shared header, then hands off to PasswordGate, a static note for link-only
 * feeds, or LoginGate. Each input view keeps its own remembered UI state and calls a suspending
 * FeedScreenModel method from a composition-scoped coroutine. It turns the Boolean result into an
 * inline error message. LoginGate is a two-step flow: a code must be requested for an email before
 * the code step appears and can be verified against that same email.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.creator.luups.models.FeedPage
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsPrimaryButton
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSpacing

import kotlinx.coroutines.launch

/** Lock screen for a gated feed: password, shared link or email sign-in. */
@Composable
fun GateView(model: FeedScreenModel, gate: FeedPage.Gate) {
    // Scrolling plus IME padding keeps the fields and buttons reachable when the keyboard is open
    // on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(LuupsSpacing.prominent),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = LuupsIcon.lock,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = LuupsColors.accent,
        )
        // Falls back to "Private feed" when the page, its project or the title is null, so the
        // header is never blank.
        Text(
            model.page?.project?.title ?: "Private feed",
            color = LuupsColors.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The when is exhaustive over the three gate kinds, so adding a kind forces a new branch
        // here. The LINK branch offers no input and only tells the user how to open the feed.
        when (gate) {
            FeedPage.Gate.PASSWORD -> PasswordGate(model)
            FeedPage.Gate.LINK -> Text(
                "This feed opens through a shared link. Scan the project's feed QR or open the link you've been sent.",
                color = LuupsColors.text.copy(alpha = 0.7f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
            FeedPage.Gate.LOGIN -> LoginGate(model)
        }
    }
}

@Composable
private fun PasswordGate(model: FeedScreenModel) {
    // These values are remembered only while PasswordGate stays in composition; switching gates
    // resets them to empty and false.
    var password by remember { mutableStateOf("") }
    var wrongPassword by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Both the IME Go action and the button call submit, but only the button is disabled, so this
    // guard is what stops an empty password or a second request while one is running.
    fun submit() {
        if (password.isEmpty() || working) return
        working = true
        // Clears the previous error first so a stale "wrong password" line doesn't show while the
        // new attempt is in flight.
        wrongPassword = false
        // The scope is bound to this composable, so leaving the screen cancels the request and the
        // flags below are never updated.
        scope.launch {
            val opened = model.submitPassword(password)
            working = false
            // submitPassword reports success as true; a false result shows the retry message and
            // leaves the typed password in place.
            wrongPassword = !opened
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The visual transformation only masks what is drawn; password still holds the plain text
        // that is sent.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            placeholder = { Text("Password") },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { submit() }),
            singleLine = true,
            shape = RoundedCornerShape(LuupsRadius.tile),
            colors = gateFieldColors(),
        )
        if (wrongPassword) {
            Text("Wrong password — try again", color = LuupsColors.accent, fontSize = 13.sp)
        }
        // enabled mirrors the guard in submit, and isWorking shows progress for the same flag.
        LuupsPrimaryButton(
            title = "Unlock",
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth(),
            enabled = password.isNotEmpty() && !working,
            isWorking = working,
        )
    }
}

@Composable
private fun LoginGate(model: FeedScreenModel) {
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // codeSent selects which step is shown. It is set from the send result, so a failed send keeps
    // the email step.
    var codeSent by remember { mutableStateOf(false) }
    // sendFailed is reused for both send and verify failures; the message at the bottom is chosen
    // by codeSent.
    var sendFailed by remember { mutableStateOf(false) }
    // checking is one busy flag shared by both buttons, since only one step is visible at a time.
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val codeFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!codeSent) {
            Text(
                "Sign in with the email you used when submitting your contributions.",
                color = LuupsColors.text.copy(alpha = 0.7f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                placeholder = { Text("Email") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                    autoCorrectEnabled = false,
                    capitalization = KeyboardCapitalization.None,
                ),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                singleLine = true,
                shape = RoundedCornerShape(LuupsRadius.tile),
                colors = gateFieldColors(),
            )
            LuupsPrimaryButton(
                title = "Send code",
                onClick = {
                    checking = true
                    scope.launch {
                        // The email is sent exactly as typed, without trimming or format checks;
                        // only a non-empty value is required by the button.
                        codeSent = model.requestLoginCode(email)
                        sendFailed = !codeSent
                        checking = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = email.isNotEmpty() && !checking,
                isWorking = checking,
            )
        } else {
            // Interpolates the email the code was requested for. The email field is hidden on this
            // step, so it can only change through "Use a different email".
            Text(
                "Check your inbox for a 6-digit code sent to $email.",
                color = LuupsColors.text.copy(alpha = 0.7f),
                fontSize = 16.sp,
            )
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter { char -> char.isDigit() }.take(6) },
                placeholder = { Text("123456") },
                modifier = Modifier.fillMaxWidth().focusRequester(codeFocus),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                singleLine = true,
                shape = RoundedCornerShape(LuupsRadius.tile),
                colors = gateFieldColors(),
            )
            LuupsPrimaryButton(
                title = "Sign in",
                onClick = {
                    checking = true
                    sendFailed = false
                    scope.launch {
                        // The code is checked together with the email from the first step. On
                        // false the view stays on this step and shows the expired-code message.
                        val opened = model.verifyLoginCode(email, code)
                        sendFailed = !opened
                        checking = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = code.length == 6 && !checking,
                isWorking = checking,
            )
            // Returns to the email step but keeps the typed email for editing, and clears the code
            // and any error so the next attempt starts fresh.
            TextButton(onClick = {
                codeSent = false
                code = ""
                sendFailed = false
                focusManager.clearFocus()
            }) {
                Text("Use a different email", color = LuupsColors.text.copy(alpha = 0.7f))
            }
        }
        // codeSent tells the two failures apart. A failed send leaves it false and shows "Couldn't
        // send the code", while a failed verify has it true and shows "Wrong or expired code".
        if (sendFailed) {
            Text(
                if (codeSent) "Wrong or expired code" else "Couldn't send the code",
                color = LuupsColors.accent,
                fontSize = 13.sp,
            )
        }
    }

    // Drop the cursor on the code field once it appears.
    LaunchedEffect(codeSent) {
        // Keyed on codeSent, so this runs each time the step flips. runCatching drops the
        // exception requestFocus can throw if the requester is not yet attached to the code field.
        if (codeSent) runCatching { codeFocus.requestFocus() }
    }
}

/**
 * Shared by every gate field so they match: text-colored content on the surface color, with an
 * accent border and cursor when focused and a faint border otherwise.
 */
@Composable
private fun gateFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LuupsColors.text,
    unfocusedTextColor = LuupsColors.text,
    focusedContainerColor = LuupsColors.surface,
    unfocusedContainerColor = LuupsColors.surface,
    cursorColor = LuupsColors.accent,
    focusedBorderColor = LuupsColors.accent,
    unfocusedBorderColor = LuupsColors.text.copy(alpha = 0.2f),
)
