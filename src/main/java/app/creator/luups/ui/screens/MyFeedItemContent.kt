/*
 * Renders one feed row for a list position: it looks up the entry at the index, remembers a
 * handler that navigates to that entry's media route, and passes both to MyFeedProjectRow.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import app.creator.luups.Routes
import app.creator.luups.models.MyFeedsResponse

// One row of the feed list.
private class MyFeedItemContent(
    private val items: List<MyFeedsResponse.Entry>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val entry = items[index]
        // The click handler is rebuilt only when nav or entry changes.
        val open: () -> Unit = remember(nav, entry) {
            { nav.navigate(Routes.myFeedMedia(entry.slug)) }
        }
        MyFeedProjectRow(entry, open)
    }
}
