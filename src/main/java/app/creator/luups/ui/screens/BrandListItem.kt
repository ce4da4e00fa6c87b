/*
 * Shows the item at index as a CustomerGroup: a real customer becomes a row that opens the
 * customer, and any other group shows its one project as a deletable row.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.creator.luups.AppModel

@Composable
internal fun LazyItemScope.BrandListItem(
    items: List<Any?>,
    index: Int,
    onOpenCustomer: (String) -> Unit,
    model: AppModel,
    onOpenProject: (String) -> Unit
) {
    // Any item that is not a CustomerGroup throws here.
    val group = items[index] as CustomerGroup
    // The customer badge sums pending counts over all the group's projects, so counts of 2 and 3
    // show 5.
    if (group.isRealCustomer) {
        CustomerBrandRow(
            group = group,
            pendingCount = group.projects.sumOf { model.pendingCount(it.ref) },
            onOpen = { onOpenCustomer(group.id) }
        )
    } else {
        // A group without a real customer holds a single project, shown directly.
        val project = group.projects.first()
        DismissableProjectRow(
            project = project,
            pendingCount = model.pendingCount(project.ref),
            onOpen = { onOpenProject(project.ref) },
            onDelete = { model.removeProject(project.ref) }
        )
    }
}
