/*
 * Shows the item at index, which must be a SavedProject, as a deletable row badged with its
 * pending count; tapping opens it by ref and dismissing removes it from the model.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.creator.luups.AppModel
import app.creator.luups.models.SavedProject

@Composable
internal fun LazyItemScope.ProjectCardsListItem(
    items: List<Any?>,
    index: Int,
    model: AppModel,
    onOpen: (String) -> Unit
) {
    val project = items[index] as SavedProject
    DismissableProjectRow(
        project = project,
        pendingCount = model.pendingCount(project.ref),
        onOpen = { onOpen(project.ref) },
        onDelete = { model.removeProject(project.ref) }
    )
}
