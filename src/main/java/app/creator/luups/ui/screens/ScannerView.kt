/*
 * The "scanner" route. It opens the QR library's camera screen (ScanContract) as soon as it is
 * shown, parses what comes back with QRPayloadParser and saves the project through
 * AppModel.addProject. An upload link then opens the project and a feed link opens its feed, in
 * place of this screen. A code that is not a project's stays here with a message and a button to
 * scan again; cancelling the camera goes back.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import app.creator.luups.AppModel
import app.creator.luups.Routes
import app.creator.luups.scan.QRPayloadParser
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsPrimaryButton
import app.creator.luups.ui.components.LuupsSecondaryButton
import app.creator.luups.ui.components.LuupsSpacing

/** Scans a project's QR code and opens what it names. */
@Composable
fun ScannerView(model: AppModel, nav: NavHostController) {
    // Saveable, so returning from the camera or a rotation does not start a second scan by itself.
    var launched by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }

    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        // Null contents means the camera screen was closed without a code.
        val contents = result.contents ?: run { nav.popBackStack(); return@rememberLauncherForActivityResult }
        val parsed = QRPayloadParser.parse(contents)
        if (parsed == null) {
            message = "This QR code is not a Luups project code."
            return@rememberLauncherForActivityResult
        }
        val project = model.addProject(parsed)
        // The scanner leaves the back stack, so Back from the project returns to the list.
        nav.navigate(if (parsed.isFeedLink) Routes.feed(project.ref) else Routes.project(project.ref)) {
            popUpTo(Routes.SCANNER) { inclusive = true }
        }
    }
    val options = ScanOptions()
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt("Point the camera at the Luups QR code")
        .setBeepEnabled(false)
        .setOrientationLocked(false)

    LaunchedEffect(Unit) {
        if (!launched) {
            launched = true
            scanner.launch(options)
        }
    }

    Column(
        Modifier.fillMaxSize().background(LuupsColors.background).padding(LuupsSpacing.prominent),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(LuupsIcon.qr, null, Modifier.size(44.dp), tint = LuupsColors.accent)
        Text(
            message ?: "Scan the QR code on the Luups poster.",
            fontSize = 16.sp, color = if (message != null) LuupsColors.danger else LuupsColors.muted,
            textAlign = TextAlign.Center,
        )
        LuupsPrimaryButton("Scan again", modifier = Modifier.fillMaxWidth()) {
            message = null
            scanner.launch(options)
        }
        LuupsSecondaryButton("Cancel", modifier = Modifier.fillMaxWidth()) { nav.popBackStack() }
    }
}
