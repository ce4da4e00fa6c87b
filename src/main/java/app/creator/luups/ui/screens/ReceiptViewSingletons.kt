/*
 * Keeps one shared composable instance for the receipt screen's Done label, created once and
 * reused, so a new lambda is not made each time. Its RowScope receiver is unused.
 * (Named apart from the compiler's own ComposableSingletons$ReceiptViewKt class.)
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ReceiptViewSingletons {
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }
}
