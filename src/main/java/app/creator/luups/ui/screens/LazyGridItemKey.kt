/*
 * Resolves grid index i to key(items[i]); an index outside items throws.
 */
package app.creator.luups.ui.screens

internal class LazyGridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
