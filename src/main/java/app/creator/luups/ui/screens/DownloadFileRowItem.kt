/*
 * Draws row i of items as a DownloadFileRow, using the shared selected and downloading states. The
 * row's click handler toggles that file's id in the selection. It always assigns a new Set, so
 * readers of selected observe the change.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DownloadFileRowItem(
    private val items: List<DownloadableFeedFile>,
    private val selected: MutableState<Set<String>>,
    private val downloading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val file = items[i]
        DownloadFileRow(
            file,
            selected.value.contains(file.id),
            downloading.value,
            {
                val sel = selected.value
                selected.value = if (file.id in sel) sel - file.id else sel + file.id
            },
        )
    }
}
