/*
 * Holds constant labels, icons and a header for a profile screen titled "Me", each stored as a
 * composable lambda value so the same instance is reused wherever it is passed. Plain () -> Unit
 * values fit slots without a receiver, such as a title or an icon. The others carry the receiver
 * their slot supplies, a lazy-list item or a row.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon

internal val meTitle: @Composable () -> Unit = @Composable {
    Text("Me", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The icon comes from the app's own LuupsIcon set, fixed at 21 dp and tinted with the text color
 * so it matches the title.
 */
internal val editProfileIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = LuupsIcon.edit,
        contentDescription = "Edit profile",
        modifier = Modifier.size(21.dp),
        tint = LuupsColors.text
    )
}

internal val contributionsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = "Your contributions",
        modifier = Modifier.padding(top = 6.dp),
        color = LuupsColors.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so this label and
 * saveButtonLabel can be passed straight in as button content.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel")
}

internal val saveButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Save")
}

/**
 * The name label is drawn in the muted color, like the contributions header.
 */
internal val nameLabel: @Composable () -> Unit = @Composable {
    Text("Name", color = LuupsColors.muted)
}
