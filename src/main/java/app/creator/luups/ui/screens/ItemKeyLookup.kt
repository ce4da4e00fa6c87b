/*
 * Turns an untyped index, which must be a Number or the cast throws, into the key function's
 * result for that list item.
 */
package app.creator.luups.ui.screens

private class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    operator fun invoke(index: Int): Any? = key(items[index])
}
