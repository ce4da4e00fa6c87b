/*
 * Supplies building blocks for a Compose form screen: rounded sections with optional caption text,
 * an error line, a Cancel button that navigates back, and a 40 dp author avatar. Beside them,
 * plain helpers write a caller-owned MutableState<Boolean> flag, pop the navigation back stack, or
 * start a feedback submission on a caller-supplied coroutine scope. None of these pieces hold
 * state of their own, since the flag, the model and the NavHostController always come from the
 * caller.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.creator.luups.AppModel
import app.creator.luups.ui.components.CachedAsyncImage
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
private fun IdentityAvatar(avatarUrl: String?) {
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
