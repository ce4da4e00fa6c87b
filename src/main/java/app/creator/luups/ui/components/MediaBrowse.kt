/*
 * Two toolbar controls for a media browser: a sort menu and a list/grid toggle. Each shows the
 * value passed in and reports the user's choice through a callback, so the caller must store the
 * new value for the control to update. Only the menu's open flag is held locally.
 */
package app.creator.luups.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun MediaSortMenu(sort: MediaSort, onSortChange: (MediaSort) -> Unit, disabled: Boolean = false) {
    // Held with remember, so the menu stays open across recomposition but closes on configuration
    // change.
    var expanded by remember { mutableStateOf(false) }
    Box {
        LuupsIconButton(LuupsIcon.sort, "Sort", "Sort", LuupsColors.text, enabled = !disabled) { expanded = true }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Closing comes first, then the callback, which fires even when the chosen order is
            // already current.
            SortItem("Name A\u2013Z", LuupsIcon.download, sort == MediaSort.NameAsc) { expanded = false; onSortChange(MediaSort.NameAsc) }
            SortItem("Name Z\u2013A", LuupsIcon.upload, sort == MediaSort.NameDesc) { expanded = false; onSortChange(MediaSort.NameDesc) }
        }
    }
}

@Composable
private fun SortItem(title: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // The row's icon has no content description, so accessibility reads only the title.
    DropdownMenuItem(
        text = { Text(title, color = LuupsColors.text) },
        onClick = onClick,
        leadingIcon = { Icon(icon, null, Modifier.size(18.dp), tint = LuupsColors.text) },
        trailingIcon = { if (selected) Icon(LuupsIcon.check, null, Modifier.size(16.dp), tint = LuupsColors.accent) },
    )
}

@Composable
fun MediaLayoutToggle(layout: MediaLayout, onLayoutChange: (MediaLayout) -> Unit, disabled: Boolean = false) {
    // Flips the value: List becomes Grid, and Grid becomes List.
    // The word and description name the view a tap switches to, and the accent tint marks Grid as
    // active.
    LuupsIconButton(
        LuupsIcon.grid,
        if (layout == MediaLayout.Grid) "List" else "Grid",
        if (layout == MediaLayout.Grid) "List view" else "Grid view",
        if (layout == MediaLayout.Grid) LuupsColors.accent else LuupsColors.text,
        enabled = !disabled,
    ) { onLayoutChange(if (layout == MediaLayout.List) MediaLayout.Grid else MediaLayout.List) }
}
