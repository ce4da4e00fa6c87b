/*
 * Adapts an item content-type function to an index lookup over the captured items, so the index
 * must be in range.
 */
package app.creator.luups.ui.screens

internal class ProjectCardsListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
