/*
 * Merges a fetched feed page into the already-loaded list.
 */
package app.creator.luups.models

/**
 * Appends `page` to `existing`, dropping any item whose `id` is already present.
 */
fun mergeFeedPage(existing: List<FeedItem>, page: List<FeedItem>): List<FeedItem> {
    val seen = existing.mapTo(HashSet()) { it.id }
    // Because add returns false on a repeat, duplicates within the page also drop: ids a,a become
    // one.
    val fresh = page.filter { seen.add(it.id) }
    return existing + fresh
}
