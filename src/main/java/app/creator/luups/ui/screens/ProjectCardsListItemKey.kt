/*
 * Adapts an item-key function to an index lookup over the captured items list.
 */
package app.creator.luups.ui.screens

internal class ProjectCardsListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
