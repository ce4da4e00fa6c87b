/*
 * Defines the two name-sort directions and whether each one is ascending.
 */
package app.creator.luups.ui.components

/** Name sort direction for the media library. */
enum class MediaSort {
    NameAsc, NameDesc;

    /**
     * True only for NameAsc, so NameDesc is the only descending case.
     */
    val ascending get() = this == NameAsc
}
