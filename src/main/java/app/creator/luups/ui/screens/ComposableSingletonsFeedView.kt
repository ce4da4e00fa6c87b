/*
 * Holds fixed composable content blocks for a feed screen: loading spinners, back icons, and
 * short labels for buttons and list rows. Each is built once as an internal val, so callers can
 * pass the same lambda instance on every recomposition. None takes parameters or reads state; all
 * styling comes from LuupsColors, LuupsIcon and Material icons.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon

/** Named after this file: the Compose compiler emits its own ComposableSingletons$FeedViewKt class. */
object ComposableSingletonsFeedView {

    /**
     * Spinner fills the whole available area and is centered, so it suits a full-screen loading
     * state.
     */
    internal val loadingScreen: @Composable () -> Unit = @Composable {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = LuupsColors.accent)
        }
    }

    /**
     * The RowScope receiver means this fits only slots that expect row content, such as a
     * Material3 button's content.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Try again", color = LuupsColors.accent)
    }

    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = LuupsColors.text)
    }

    /**
     * Same back icon as the one above, but tinted white instead of LuupsColors.text.
     */
    internal val whiteBackIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
    }

    internal val refreshLabel: @Composable () -> Unit = @Composable {
        Text("Refresh", color = LuupsColors.text)
    }

    /**
     * A null content description makes accessibility services skip this icon.
     */
    internal val refreshIcon: @Composable () -> Unit = @Composable {
        Icon(LuupsIcon.retry, null, Modifier.size(20.dp), tint = LuupsColors.text)
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Done", color = LuupsColors.accent)
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item; the 48dp top
     * padding pushes the empty message away from the list top.
     */
    internal val noCommentsItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            "No comments yet — be the first.",
            Modifier
                .fillMaxWidth()
                .padding(top = 48.dp),
            color = LuupsColors.muted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * A smaller spinner (20dp, 2dp stroke) centered across the row width, sized to sit inside a
     * list item.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = LuupsColors.accent,
                strokeWidth = 2.dp,
            )
        }
    }

    internal val showMoreLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Show more", color = LuupsColors.accent, fontSize = 15.sp)
    }
}
