/*
 * Holds single shared instances of the queue screen's small composable pieces: its title, the
 * clear button label, an offline notice row, section headers and action icons. Each is built once
 * by composableLambdaInstance with a fixed integer key and false as its tracked flag. Each is then
 * cast to a plain function type taking a Composer and an Int, with a RowScope or LazyItemScope
 * receiver where the slot passes one. Callers reuse these objects instead of making new lambdas.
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon

/**
 * The casts from the lambda instance to generic function types cannot be checked at runtime, so
 * the warning is silenced.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$QueueViewKt` {
    internal val `lambda$84217019`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        84217019,
        false
    ) @Composable {
        Text(
            "Activity",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    } as Function2<Composer, Int, Unit>
    /**
     * The RowScope argument is ignored; the type only matches a slot that supplies one.
     */
    internal val `lambda$671794696`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        671794696,
        false
    ) @Composable { _: RowScope ->
        Text("Clear sent")
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * The offline notice as a list item: the icon and the text sit 8dp apart and are centred on
     * one line.
     */
    internal val `lambda$1787587945`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1787587945,
        false
    ) @Composable { _: LazyItemScope ->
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
    } as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * Both section headers go through QueueSectionHeader, so they share one style.
     */
    internal val `lambda$933607393`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        933607393,
        false
    ) @Composable { _: LazyItemScope ->
        QueueSectionHeader("Pending")
    } as Function3<LazyItemScope, Composer, Int, Unit>
    internal val `lambda$-2143080286`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -2143080286,
        false
    ) @Composable { _: LazyItemScope ->
        QueueSectionHeader("Sent")
    } as Function3<LazyItemScope, Composer, Int, Unit>
    internal val `lambda$1918773922`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1918773922,
        false
    ) @Composable {
        // The retry and delete icons have descriptions because no text sits beside them.
        Icon(
            LuupsIcon.retry,
            contentDescription = "Retry now",
            modifier = Modifier.size(18.dp),
            tint = LuupsColors.accent,
        )
    } as Function2<Composer, Int, Unit>
    internal val `lambda$1361894279`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1361894279,
        false
    ) @Composable {
        // The delete icon uses statusRed rather than a LuupsColors entry.
        Icon(
            LuupsIcon.trash,
            contentDescription = "Delete",
            modifier = Modifier.size(18.dp),
            tint = statusRed,
        )
    } as Function2<Composer, Int, Unit>
}
