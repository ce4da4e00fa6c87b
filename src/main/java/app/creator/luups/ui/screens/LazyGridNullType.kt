/*
 * Ignores its argument and returns null for every grid item.
 */
package app.creator.luups.ui.screens

internal object LazyGridNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
