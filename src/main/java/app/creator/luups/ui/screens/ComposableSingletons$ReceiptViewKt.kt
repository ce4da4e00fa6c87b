/*
 * Keeps one shared composable instance for the receipt screen's Done label, created once with a
 * fixed key and reused, so a new lambda is not made each time. Its RowScope receiver is unused.
 * (Named apart from the compiler's own ComposableSingletons$ReceiptViewKt class.)
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
object ComposableSingletonsReceiptView {
    internal val `lambda$-531135537`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -531135537,
        false
    ) @Composable { _: RowScope ->
        Text("Done")
    } as Function3<RowScope, Composer, Int, Unit>
}
