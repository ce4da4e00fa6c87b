/*
 * Runs the two-step email one-time-code sign-in screen and the profile setup screen that follows
 * it. Both screens keep field text in saveable state and start the model's suspend calls from a
 * composition-scoped coroutine, raising a busy flag so their primary button is disabled while a
 * call runs. Sign-in first requests a code for the email and, only if that reports no error,
 * switches to a code step that verifies email and code together. Profile setup picks a photo,
 * decodes it on the IO dispatcher, then scales and base64-encodes it as JPEG when the profile is
 * saved. The wordmark is drawn from vector path data scaled to fit its box.
 */
package app.creator.luups.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.creator.luups.AppModel
import app.creator.luups.ui.components.CachedAsyncImage
import app.creator.luups.ui.components.IconWord
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsPrimaryButton
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSpacing
import app.creator.luups.ui.components.PhoneField
import app.creator.luups.ui.components.WORDMARK_PATH_DATA
import app.creator.luups.ui.components.WORDMARK_VIEWBOX_HEIGHT
import app.creator.luups.ui.components.WORDMARK_VIEWBOX_WIDTH
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Email one-time-code sign-in and the profile setup screen (name, phone, photo).

/**
 * Shows the email step until a code is sent, then the code step; the codeSent flag picks the
 * branch and is the only thing that moves between them. Both steps and the error line sit in one
 * scrolling column, so the keyboard padding applied to the outer box keeps them reachable.
 */
@Composable
fun OnboardingLoginView(model: AppModel) {
    // rememberSaveable: field text and step survive rotation and process death, so
    // a half-entered email/code isn't lost when the screen is recreated.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    // Plain remember: the wrong-code flag, send error and busy flag reset to their defaults when
    // the screen is recreated, unlike the field text and step.
    var failed by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val codeFocus = remember { FocusRequester() }

    // When the code step appears, move focus to the code field.
    LaunchedEffect(codeSent) { if (codeSent) codeFocus.requestFocus() }

    Box(Modifier.fillMaxSize().background(LuupsColors.background).systemBarsPadding().imePadding()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(LuupsSpacing.prominent),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The height is 132dp times 100/350, about 37.7dp, matching the viewbox aspect ratio
            // so the wordmark fills the box with no letterboxing.
            LuupsWordmark(
                Modifier.padding(top = 24.dp, bottom = 4.dp)
                    .size(132.dp, 132.dp * (WORDMARK_VIEWBOX_HEIGHT / WORDMARK_VIEWBOX_WIDTH))
                    .semantics { contentDescription = "Luups" },
            )
            if (!codeSent) {
                Text("Sign in to get started", color = LuupsColors.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    "Luups uses your email so your uploads are linked to you and your details fill in automatically. Enter your email and we'll send a one-time code.",
                    color = LuupsColors.muted, style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                OutlinedTextField(
                    email, { email = it }, Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    placeholder = { Text("you@example.com") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Email, imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                    singleLine = true, shape = RoundedCornerShape(LuupsRadius.tile), colors = luupsFieldColors(),
                )
                // Enabled for any non-empty email; the text is sent as typed, with no format check
                // here.
                LuupsPrimaryButton(
                    "Send code", Modifier.fillMaxWidth(), enabled = email.isNotEmpty() && !busy, isWorking = busy,
                    onClick = { busy = true; sendError = null; scope.launch {
                        // A null result from requestFeedLoginCode means the code was sent; a
                        // non-null string is the message to show, and the screen stays on the
                        // email step.
                        sendError = model.requestFeedLoginCode(email)
                        codeSent = sendError == null
                        // Clears any wrong-code message left from an earlier attempt before the
                        // code step appears.
                        failed = false
                        busy = false
                    } },
                )
            } else {
                Text("Enter your code", color = LuupsColors.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Check your inbox for a 6-digit code sent to $email.", color = LuupsColors.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                // The filter keeps only digits and at most six of them, so a pasted "12-34 567"
                // becomes "123456" and any extra characters are dropped.
                OutlinedTextField(
                    code, { code = it.filter { c -> c.isDigit() }.take(6) }, Modifier.fillMaxWidth().focusRequester(codeFocus),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    placeholder = { Text("6-digit code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                    singleLine = true, shape = RoundedCornerShape(LuupsRadius.tile), colors = luupsFieldColors(),
                )
                // Enabled only at exactly six digits, which the field filter guarantees is the
                // most it can hold.
                LuupsPrimaryButton(
                    "Continue", Modifier.fillMaxWidth(), enabled = code.length == 6 && !busy, isWorking = busy,
                    onClick = { busy = true; failed = false; scope.launch {
                        // verifyFeedLogin returns whether the code was accepted; this screen only
                        // shows the error on false and leaves what happens on success to the
                        // model.
                        val ok = model.verifyFeedLogin(email, code); failed = !ok; busy = false
                    } },
                )
                // Returns to the email step with the email kept but the code, wrong-code flag and
                // send error cleared, so the next request starts fresh.
                TextButton({ codeSent = false; code = ""; failed = false; sendError = null; focus.clearFocus() }) {
                    Text("Use a different email", color = LuupsColors.muted, fontWeight = FontWeight.SemiBold)
                }
            }
            // Copied into a local so the null check smart-casts; the state delegate cannot be
            // smart-cast directly.
            val shownError = sendError
            // A send error only shows on the email step; on the code step the wrong-code message
            // is the one that can appear, and the send error takes precedence when both are set.
            if (shownError != null && !codeSent) {
                Text(shownError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            } else if (failed) {
                Text("Wrong or expired code", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Top-right Cancel to start over with a different email.
        if (codeSent) TextButton(
            { codeSent = false; code = ""; failed = false; sendError = null; focus.clearFocus() },
            modifier = Modifier.align(Alignment.TopEnd).padding(horizontal = 8.dp),
        ) { Text("Cancel", color = LuupsColors.muted, fontWeight = FontWeight.SemiBold) }
    }
}

/** Profile setup — name, optional phone, optional photo. */
@Composable
fun ProfileSetupView(model: AppModel) {
    // Collects a name, optional phone and optional photo, saving them through the model and then
    // marking setup complete; Skip marks it complete without saving anything.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // rememberSaveable: the profile fields survive rotation / process death mid-setup.
    val nameState = rememberSaveable { mutableStateOf("") }
    var name by nameState
    val phoneState = rememberSaveable { mutableStateOf("") }
    var phone by phoneState
    // Held with plain remember because a Bitmap is not saveable; a picked photo is not restored
    // after the screen is recreated.
    // The states are held as objects too, so the Get started save (profileSetupGetStarted) can
    // read and write them.
    val avatarState = remember { mutableStateOf<Bitmap?>(null) }
    var avatar by avatarState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The picker hands back null when the user closes it without choosing, and then nothing
    // changes.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // Decoding reads from the content resolver, so it runs on the IO dispatcher; a failed
            // decode yields null, which clears any earlier pick and lets the saved photo show
            // again.
            avatar = withContext(Dispatchers.IO) { decodeAvatar(context, uri) }
        }
    }

    // Prefill from the saved profile. Keyed on the profile value so a profile that
    // arrives later still fills in; the isEmpty guards keep a typed-over field safe.
    LaunchedEffect(model.feedProfile) {
        // Each field is filled only while it is still empty, so text the user has typed is never
        // overwritten, and an empty saved name or phone is skipped.
        if (name.isEmpty()) model.feedProfile?.name?.takeIf { it.isNotEmpty() }?.let { name = it }
        if (phone.isEmpty()) model.feedProfile?.phone?.takeIf { it.isNotEmpty() }?.let { phone = it }
    }

    Column(
        Modifier.fillMaxSize().background(LuupsColors.background).systemBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Slim custom header: centered "Profile" title with a "Skip" button at the trailing edge.
        Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text("Profile", Modifier.align(Alignment.Center).padding(vertical = 12.dp), color = LuupsColors.text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Skip only marks setup complete; the name, phone and photo on screen are not saved.
            TextButton({
                // Mark setup done and enter the app.
                scope.launch { model.profileSetupComplete = true }
            }, modifier = Modifier.align(Alignment.CenterEnd)) { Text("Skip", color = LuupsColors.muted, fontWeight = FontWeight.SemiBold) }
        }

        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(LuupsSpacing.prominent),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column(Modifier.padding(top = 12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Set up your profile", color = LuupsColors.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    "This is used on the projects you contribute to, and fills your details into upload forms automatically.",
                    color = LuupsColors.muted, style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }

            // The freshly picked bitmap wins over the saved profile's avatar URL, as AvatarPreview
            // orders them.
            AvatarPreview(avatar, model.feedProfile?.avatar) {
                photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            Text("Tap to choose a profile photo", color = LuupsColors.muted, style = MaterialTheme.typography.labelMedium)

            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Name", color = LuupsColors.muted, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        name, { name = it }, Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        placeholder = { Text("Your name") },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                        singleLine = true, shape = RoundedCornerShape(LuupsRadius.tile), colors = luupsFieldColors(),
                    )
                }
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Phone (optional)", color = LuupsColors.muted, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    PhoneField(phone, { phone = it }, Modifier.fillMaxWidth())
                }
            }

            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center) }
            // Enabled only when the name has non-whitespace text; the phone and photo may stay
            // empty.
            LuupsPrimaryButton("Get started", Modifier.fillMaxWidth().padding(top = 4.dp), enabled = !busy && name.trim().isNotEmpty(), isWorking = busy) {
                scope.launch { getStarted(model, busyState, errorState, avatarState, nameState, phoneState) }
            }
        }
    }
}

/**
 * The Get started save: encodes the picked photo, saves name, phone and photo through the model,
 * then marks profile setup complete; a failure leaves the message in [errorMessage].
 */
internal suspend fun profileSetupGetStarted(
    model: AppModel,
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    newAvatar: MutableState<Bitmap?>,
    name: MutableState<String>,
    phone: MutableState<String>,
) {
    // The busy flag is raised inside the coroutine, so it is set before any
    // suspend point and the button disables for the whole save.
    saving.value = true; errorMessage.value = null
    try {
        // Encode off the main thread.
        val base64 = withContext(Dispatchers.Default) { encodeAvatar(newAvatar.value) }
        // The profile is saved before setup is marked complete; if this call
        // throws, the completion flag is not set and the user stays on this screen
        // with the error.
        model.updateFeedProfile(name.value.trim(), phone.value.trim(), base64)
        model.profileSetupComplete = true
    } catch (e: Exception) {
        // Any exception from encoding, saving or marking complete ends up here,
        // with a fallback when the exception has no message.
        errorMessage.value = "Couldn't save your profile: ${e.message ?: "unknown error"}"
    } finally {
        // Runs on success and failure alike, so the button always becomes usable
        // again.
        saving.value = false
    }
}

// ── shared bits ────────────────────────────────────────────────────────────────

/** Round, tappable avatar: the newly picked photo, else the saved one, else a camera prompt. */
@Composable
private fun AvatarPreview(newAvatar: Bitmap?, remoteUrl: String?, onPick: () -> Unit) {
    // The clip makes every branch circular, and the whole circle is the tap target for the photo
    // picker.
    Box(Modifier.size(112.dp).clip(CircleShape).clickable(onClick = onPick), contentAlignment = Alignment.Center) {
        if (newAvatar != null) {
            Image(newAvatar.asImageBitmap(), "Profile photo", Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else if (remoteUrl != null) {
            CachedAsyncImage(remoteUrl, "Profile photo", Modifier.matchParentSize(), ContentScale.Crop)
        } else {
            Box(Modifier.matchParentSize().background(LuupsColors.accent.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                IconWord(LuupsIcon.camera, "Add photo", "Choose a profile photo", LuupsColors.accent, iconSize = 40.dp)
            }
        }
    }
}

/** Shared outlined-field colors for the onboarding inputs. */
@Composable
private fun luupsFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LuupsColors.text, unfocusedTextColor = LuupsColors.text,
    focusedContainerColor = LuupsColors.surface, unfocusedContainerColor = LuupsColors.surface,
    cursorColor = LuupsColors.accent,
    focusedBorderColor = LuupsColors.accent, unfocusedBorderColor = LuupsColors.text.copy(alpha = 0.12f),
    focusedPlaceholderColor = LuupsColors.muted, unfocusedPlaceholderColor = LuupsColors.muted,
)

/**
 * Any exception from opening or decoding the URI is turned into null by runCatching, as is a null
 * stream from openInputStream on older versions.
 */
internal fun decodeAvatar(context: Context, uri: Uri): Bitmap? = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // The software allocator keeps the result out of hardware bitmap memory, whose pixels
        // cannot be read directly, so the bitmap can later be scaled and compressed.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { d, _, _ ->
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        // Before API level 28, BitmapFactory decodes the stream instead; the stream is closed by
        // use once decoding ends.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
}.getOrNull()

/** Scale to ≤ 512 px max dim and JPEG-encode as base64. */
private fun encodeAvatar(image: Bitmap?): String? {
    if (image == null) return null
    // Scale never exceeds 1, so small images are not enlarged: 2000x1500 gives 512/2000 = 0.256
    // and becomes 512x384, while 400x300 gives min(1, 1.28) = 1 and is encoded as is.
    val scale = minOf(1f, 512f / maxOf(image.width, image.height))
    val target = if (scale < 1f)
        // The final true turns on filtering for smoother downscaling; coerceAtLeast(1) keeps a
        // very thin image valid, as a 4000x1 strip would otherwise round its height 0.128 down to
        // 0.
        Bitmap.createScaledBitmap(
            image,
            (image.width * scale).roundToInt().coerceAtLeast(1),
            (image.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    else image
    val out = ByteArrayOutputStream()
    // JPEG at quality 80; any transparency in the source is lost in this format.
    target.compress(Bitmap.CompressFormat.JPEG, 80, out)
    // NO_WRAP keeps the base64 text on one line with no inserted line breaks.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** The Luups wordmark drawn from its vector path, fitted and centred in the given bounds. */
@Composable
private fun LuupsWordmark(modifier: Modifier = Modifier, tint: Color = LuupsColors.accent) {
    // The path is parsed from the string once and kept across recompositions; only the drawing
    // reruns when the size changes.
    val path = remember { PathParser().parsePathString(WORDMARK_PATH_DATA).toPath() }
    Canvas(modifier) {
        // The smaller of the two ratios keeps the aspect ratio so the path fits inside both
        // dimensions; for a 200x100 box, fit = min(200/350 = 0.571, 100/100 = 1) = 0.571.
        val fit = minOf(size.width / WORDMARK_VIEWBOX_WIDTH, size.height / WORDMARK_VIEWBOX_HEIGHT)
        // Offsets the scaled drawing to centre it; in the 200x100 example the wordmark is
        // 200x57.1, so it shifts 0 across and (100 - 57.1) / 2 = 21.4 down.
        translate(
            (size.width - WORDMARK_VIEWBOX_WIDTH * fit) / 2f,
            (size.height - WORDMARK_VIEWBOX_HEIGHT * fit) / 2f,
        ) {
            // Scaling about the origin, inside the translation, maps viewbox coordinates straight
            // into the centred rectangle; a centre pivot would shift the path away from the offset
            // just applied.
            scale(fit, fit, pivot = Offset.Zero) {
                drawPath(path, tint)
            }
        }
    }
}
