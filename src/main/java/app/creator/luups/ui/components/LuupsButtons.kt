/*
 * The app's buttons: a filled primary button and an outlined secondary one, both in the accent
 * colour, and a small icon button that shows a word under its shape. The primary button shows a
 * small spinner beside its title while work runs.
 */
package app.creator.luups.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Filled accent button; [isWorking] adds a spinner before [title] (callers also disable it). */
@Composable
fun LuupsPrimaryButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isWorking: Boolean = false,
    accent: Color = LuupsColors.accent,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(LuupsRadius.tile),
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
    ) {
        if (isWorking) {
            CircularProgressIndicator(Modifier.size(16.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(title, fontWeight = FontWeight.SemiBold)
    }
}

/** Outlined button with [accent] border and title. */
@Composable
fun LuupsSecondaryButton(
    title: String,
    modifier: Modifier = Modifier,
    accent: Color = LuupsColors.accent,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 50.dp),
        shape = RoundedCornerShape(LuupsRadius.tile),
        border = BorderStroke(1.dp, accent),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = accent),
    ) {
        Text(title, fontWeight = FontWeight.SemiBold)
    }
}

/** [icon] with a small [word] under it in the same [tint]; [contentDescription] stays on the icon. */
@Composable
fun IconWord(icon: ImageVector, word: String, contentDescription: String?, tint: Color, iconSize: Dp = 20.dp) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription, Modifier.size(iconSize), tint = tint)
        Text(word, color = tint, fontSize = 10.sp, lineHeight = 12.sp, maxLines = 1)
    }
}

/** A tap target showing [IconWord], dimmed while disabled, in place of an icon-only IconButton. */
@Composable
fun LuupsIconButton(
    icon: ImageVector,
    word: String,
    contentDescription: String?,
    tint: Color = LocalContentColor.current,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        Modifier.minimumInteractiveComponentSize().clip(RoundedCornerShape(LuupsRadius.tile))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(horizontal = 6.dp),
    ) { IconWord(icon, word, contentDescription, if (enabled) tint else tint.copy(alpha = 0.38f)) }
}
