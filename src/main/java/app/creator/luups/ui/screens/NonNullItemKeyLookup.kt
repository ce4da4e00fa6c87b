/*
 * Same index-to-key mapping for lists of non-null items; a non-Number index fails the cast with
 * ClassCastException.
 */
package app.creator.luups.ui.screens

private class NonNullItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any>) :
    (Any?) -> Any {
    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())

    operator fun invoke(index: Int): Any = key(items[index])
}
