/*
 * Turns a per-item key function into one taking an index into the captured list.
 */
package app.creator.luups.ui.screens

internal class BrandListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
