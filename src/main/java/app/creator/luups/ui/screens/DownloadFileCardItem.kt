/*
 * Draws grid cell i as a DownloadFileCard with its own selected flag and the shared downloading
 * flag. Clicking toggles file.id: from {a}, clicking a gives {} and clicking b gives {a, b}.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DownloadFileCardItem(
    private val items: List<DownloadableFeedFile>,
    private val selected: MutableState<Set<String>>,
    private val downloading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val file = items[i]
        DownloadFileCard(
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
