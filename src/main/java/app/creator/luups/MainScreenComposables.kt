/*
 * Composables for the main screen: a splash overlay shown inside an animated visibility scope, and
 * icons for the grid, profile, activity and settings tabs, each passing its label as the content
 * description.
 */
package app.creator.luups

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.screens.SplashView

@Composable
fun AnimatedVisibilityScope.SplashOverlay() {
    SplashView()
}

@Composable
fun GridTabIcon() {
    Icon(LuupsIcon.grid, "Luups")
}

@Composable
fun ProfileTabIcon() {
    Icon(LuupsIcon.user, "Me")
}

@Composable
fun BoxScope.ActivityTabIcon() {
    Icon(LuupsIcon.inbox, "Activity")
}

@Composable
fun SettingsTabIcon() {
    Icon(LuupsIcon.gear, "Settings")
}
