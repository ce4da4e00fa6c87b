/*
 * Wraps a post or a pin as one pager entry. Ids carry a kind prefix, so pin "7" and post "7" never
 * clash. postOrNull returns null for pins.
 */
package app.creator.luups.ui.screens

import app.creator.luups.models.FeedPin

/** Entry of the feed pager: either a post or a pin. */
sealed class FeedPagerEntry {
    abstract val id: String

    data class Pin(val pin: FeedPin) : FeedPagerEntry() {
        override val id: String get() = "pin:${pin.id}"
    }

    data class Post(val post: FeedPost) : FeedPagerEntry() {
        override val id: String get() = "post:${post.id}"
    }

    val postOrNull: FeedPost? get() = (this as? Post)?.post
}
