/*
 * A key function that returns null for every item it gets.
 */
package app.creator.luups.ui.screens

object CommentsItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
