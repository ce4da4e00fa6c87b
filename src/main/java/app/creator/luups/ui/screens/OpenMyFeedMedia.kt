/*
 * Function object that, when invoked, navigates to the media screen for one feed entry, using the
 * route built from that entry's slug.
 */
package app.creator.luups.ui.screens

import androidx.navigation.NavHostController

import app.creator.luups.Routes
import app.creator.luups.models.MyFeedsResponse

private class OpenMyFeedMedia(
    private val nav: NavHostController,
    private val entry: MyFeedsResponse.Entry,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.myFeedMedia(entry.slug))
    }
}
