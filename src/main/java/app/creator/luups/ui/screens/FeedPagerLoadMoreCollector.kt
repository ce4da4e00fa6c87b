/*
 * Takes pairs of current page and page count from a flow, and asks the feed model for more once
 * the last page is shown.
 */
package app.creator.luups.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class FeedPagerLoadMoreCollector(private val feed: FeedScreenModel) :
    FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val currentPage = value.first
        val pageCount = value.second
        // A pager with zero pages never loads more.
        pageCount > 0 || return
        val lastPage = pageCount - 1
        // With 5 pages, pages 0 to 3 return here, and page 4 calls loadMore.
        if (currentPage < lastPage) return
        feed.loadMore()
    }
}
