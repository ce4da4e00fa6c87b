/*
 * Refreshes every project, or only the selected group's projects, and keeps refreshing true while
 * the work runs.
 */
package app.creator.luups.ui.screens

import androidx.compose.runtime.MutableState

import app.creator.luups.AppModel

internal suspend fun refreshProjects(
    selectedGroup: CustomerGroup?,
    model: AppModel,
    refreshing: MutableState<Boolean>
) {
    refreshing.value = true
    if (selectedGroup == null) {
        model.refreshAllProjects()
    } else {
        // The group's projects refresh one after another, in list order.
        selectedGroup.projects.forEach { model.refreshProject(it.ref) }
    }
    refreshing.value = false
}
