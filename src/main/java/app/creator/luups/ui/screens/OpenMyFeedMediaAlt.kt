/*
 * Click handler that sends the navigation controller to the media route built from the given feed
 * entry's slug each time it is invoked.
 */
package app.creator.luups.ui.screens

import androidx.navigation.NavHostController

import app.creator.luups.Routes
import app.creator.luups.models.MyFeedsResponse

private class OpenMyFeedMediaAlt(
    private val nav: NavHostController,
    private val entry: MyFeedsResponse.Entry,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.myFeedMedia(entry.slug))
    }
}
