/*
 * Resolves grid index i to contentType(items[i]); an index outside items throws.
 */
package app.creator.luups.ui.screens

internal class LazyGridItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
