/*
 * Ignores its argument and returns null for every item it receives.
 */
package app.creator.luups.ui.screens

/** Default content type for list items: always null. */
internal object LazyListNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
