/*
 * Records connectivity; only when online, kicks the coordinator, then refreshes metadata and the
 * feed user.
 */
package app.creator.luups

suspend fun AppModel.goOnline(online: Boolean) {
    setOnline(online)
    if (!online) return
    coordinator.kick()
    refreshStaleMetadata()
    refreshFeedUser()
}
