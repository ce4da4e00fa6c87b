/*
 * Holds single shared instances of the queue screen's small composable pieces: its title, the
 * clear button label, an offline notice row and section headers. Each is a composable lambda
 * built once and kept in a val, with a RowScope or LazyItemScope receiver where the slot passes
 * one. Callers reuse these objects instead of making new lambdas.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon

/**
 * Named apart from the `ComposableSingletons$QueueViewKt` class the Compose compiler generates for
 * QueueView.kt, whose JVM name it would otherwise take.
 */
object QueueViewSingletons {
    internal val activityTitle: @Composable () -> Unit = {
        Text(
            "Activity",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * The RowScope argument is ignored; the type only matches a slot that supplies one.
     */
    internal val clearSentLabel: @Composable RowScope.() -> Unit = {
        Text("Clear sent")
    }
    /**
     * The offline notice as a list item: the icon and the text sit 8dp apart and are centred on
     * one line.
     */
    internal val offlineNotice: @Composable LazyItemScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There is no content description because the text beside the icon already states the
            // message.
            Icon(
                LuupsIcon.wifiOff,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = LuupsColors.muted,
            )
            Text(
                "Waiting for a connection — sends automatically",
                color = LuupsColors.muted,
                fontSize = 13.sp
            )
        }
    }
    /**
     * Both section headers go through QueueSectionHeader, so they share one style.
     */
    internal val pendingHeader: @Composable LazyItemScope.() -> Unit = {
        QueueSectionHeader("Pending")
    }
    internal val sentHeader: @Composable LazyItemScope.() -> Unit = {
        QueueSectionHeader("Sent")
    }
}
